package es.velvitro.odiloapp.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import es.velvitro.odiloapp.R;

/**
 * A public pojo for connecting to our DataProvider.
 *
 */
public final class DLReaderDataCommon {

    /**
     * Holds only nested constants and helpers, so it is never instantiated.
     */
    private DLReaderDataCommon() {}

    /**
     * Integer values stored in the Books REFLOW_ENABLED column; SQLite has no boolean type, so 1
     * and 0 stand in for it.
     */
    public static final class REFLOW_DB_VALUE {
        public static final int ENABLED = 1;
        public static final int DISABLED = 0;
    }

    /**
     * Column names and MIME types for the vendorIDs table, read through the content provider.
     */
    public static final class VendorIDs implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.vendorID";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.vendorID";

        public static final String TABLENAME = "vendorIDs";
        /**
         * Table-qualified id, "vendorIDs._id", needed when a join makes a bare _id ambiguous.
         */
        public static final String FULL_ID = String.format("%s.%s", TABLENAME, _ID);
        public static final String NODE_ID = "node_ID";
        public static final String METHOD = "method";
        public static final String DISPLAY_NAME = "display_name";
        public static final String TYPE = "type";

        /** The default sort order for this table */
        public static final String DEFAULT_SORT_ORDER = DISPLAY_NAME + " COLLATE NOCASE ASC";

        private static Uri sContentURI = null;

        private VendorIDs() {}

        /**
         * Builds the table URI from the provider authority string resource once and caches it for
         * later calls.
         */
        public static final Uri getContentURI(Context context) {
            // The cache is not synchronized; two threads may both build the URI, but they produce
            // equal values.
            if (sContentURI == null) {
                String authority = context.getString(R.string.content_provider_authority);

                // An empty authority leaves the cache null, so this returns null and the next call
                // tries again.
                if (!TextUtils.isEmpty(authority)) {
                    sContentURI = Uri.parse(String.format("content://%s/%s", authority, TABLENAME));
                }
            }

            return sContentURI;
        }
    }

    /**
     * Column names and MIME types for the readingLocations table.
     */
    public static final class ReadingLocations implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.readingLocation";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.readingLocation";

        /** The default sort order for this table */
        public static final String DEFAULT_SORT_ORDER = ReadingLocations.LAST_READ_TIME + " DESC";

        public static final String TABLENAME = "readingLocations";
        public static final String FULL_ID = String.format("%s.%s", TABLENAME, _ID);

        public static final String BOOK_ID = "book_id";
        public static final String LAST_READ_TIME = "last_read_time";
        public static final String BOOKMARK = "bookmark";
        public static final String PAGE_NUMBER = "page_number";
        public static final String DEVICE_NAME = "device_name";
        public static final String DEVICE_ID = "device_id";
        public static final String APP_NAME = "app_name";
        public static final String APP_ID = "app_id";

        private static Uri sContentURI = null;

        private ReadingLocations() {}

        /**
         * Same lazy, cached construction as VendorIDs; returns null while the authority resource
         * is empty.
         */
        public static final Uri getContentURI(Context context) {
            if (sContentURI == null) {
                String authority = context.getString(R.string.content_provider_authority);

                if (!TextUtils.isEmpty(authority)) {
                    sContentURI = Uri.parse(String.format("content://%s/%s", authority, TABLENAME));
                }
            }

            return sContentURI;
        }
    }

    /**
     * The type of a particular bookmark, which can be any of the {@link #BOOKMARK} or {@link #HIGHLIGHT} values
     *
     */
    public static final class BookmarkType {
        public static final String BOOKMARK = "bookmark";
        public static final String HIGHLIGHT = "highlight";
    }

    /**
     * Annotations form bookmarks or highlights to a book.
     *
     */
    public static final class Bookmarks implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.bookmark";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.bookmark";

        /** The default sort order for this table */
        public static final String DEFAULT_SORT_ORDER = Bookmarks.BOOK_ID + " ASC" + ", " + Bookmarks.PAGE_NUMBER + " ASC";

        public static final String TABLENAME = "bookmarks";
        public static final String FULL_ID = String.format("%s.%s", TABLENAME, _ID);


        public static final String BOOK_ID = "book_id";  // integer
        public static final String CLOUD_URL = "cloud_url"; // string
        public static final String NOTE = "note"; // string
        public static final String CONTENT = "content"; // string
        public static final String PAGE_NUMBER = "page_number";
        public static final String START_LOCATION = "start_location"; // string
        public static final String END_LOCATION = "end_location"; // string
        /**
         * Stored as 1 or 0; DLReaderDataUtils writes 1 when the annotation is marked deleted.
         */
        public static final String CLOUD_DELETION_IS_PENDING = "cloud_deletion_is_pending"; // integer
        public static final String BOOKMARK_TYPE = "bookmark_type"; // string
        public static final String COLOR = "color";
        public static final String X_LOCATION = "x_location";
        public static final String Y_LOCATION = "y_location";
        public static final String DATE_LAST_MODIFIED = "date_last_modified"; // long
        public static final String CLOUD_DATE_LAST_MODIFIED = "cloud_date_last_modified"; // long
        public static final String CLOUD_UUID = "cloud_uuid"; // string
        public static final String BOOK_UUID = "book_uuid"; // the is the uuid of the book
        public static final String VCLOCK = "vclock"; // stored as a json string
        public static final String DEVICE_ID = "device_id"; // string
        public static final String DEVICE_NAME = "device_name"; // string
        public static final String APP_NAME = "app_name"; // string
        public static final String APP_ID = "app_id";  // string

        private static Uri sContentURI = null;

        private Bookmarks() {}

        /**
         * Same lazy, cached construction as VendorIDs; returns null while the authority resource
         * is empty.
         */
        public static final Uri getContentURI(Context context) {
            if (sContentURI == null) {
                String authority = context.getString(R.string.content_provider_authority);

                if (!TextUtils.isEmpty(authority)) {
                    sContentURI = Uri.parse(String.format("content://%s/%s", authority, TABLENAME));
                }
            }

            return sContentURI;
        }
    }

    /**
     * A book.
     *
     */
    public static final class Books implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.book";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.book";

        /** The default sort order for this table */
        public static final String DEFAULT_SORT_ORDER = Books.DATE_LAST_READ + " DESC";

        public static final String TABLENAME = "books";
        public static final String FULL_ID = String.format("%s.%s", TABLENAME, _ID);

        public static final String CLOUD_URL = "cloud_url"; // string
        public static final String CLOUD_DOWNLOAD_STATUS = "cloud_download_status";  // integer

        public static final String CLOUD_UUID = "cloud_uuid"; // string
        public static final String CLOUD_MEDIA_URL = "cloud_media_url"; // string
        public static final String CLOUD_THUMBNAIL_URL = "cloud_thumbnail_url";
        public static final String CLOUD_READING_LOCATIONS_URL = "cloud_reading_locations_url";
        public static final String CLOUD_ANNOTATIONS_URL = "cloud_annotations_url";
        public static final String CLOUD_DATE_LAST_MODIFIED = "cloud_date_last_modified"; // long

        public static final String CLOUD_FULFILLMENT_TOKEN_URL = "cloud_fulfillment_token_url";
        public static final String FULFILLMENT_ID_OTK = "fulfillment_id_otk";
        public static final String FULFILLMENT_ID = "fulfillment_id";

        public static final String CLOUD_HAS_MEDIA = "cloud_has_media"; // boolean

        public static final String CLOUD_USER_ID = "cloud_user_id"; // string

        public static final String DATE_LAST_READ = "date_last_read"; // long, in local format
        public static final String DATE_EXPIRATION = "date_expiration"; // long, in local format

        public static final String DC_TITLE = "dc_title"; // string
        public static final String DC_DESCRIPTION = "dc_description"; // string
        public static final String DC_CREATOR = "dc_creator"; // string
        public static final String DC_PUBLISHER = "dc_publisher"; // string
        public static final String DC_IDENTIFIER = "dc_identifier"; // string
        public static final String DC_LANGUAGE = "dc_language"; // string
        public static final String DC_FORMAT = "dc_format";

        public static final String THUMBNAIL_URL = "thumbnail_url"; // string
        /**
         * Protected, unlike its neighbours, so code outside this package and its subclasses cannot
         * name it.
         */
        protected static final String FILE_URL = "file_url"; // string
        public static final String FILE_NAME = "file_name"; // name of the actual file
        public static final String HAS_DRM = "has_drm"; // whether or not the book has DRM // boolean
        public static final String DISTRIBUTOR_ID = "distributor_id"; // string

        public static final String IS_RETURNABLE = "is_returnable"; // boolean

        public static final String LOCATION_LAST_READ = "location_last_read"; // string

        public static final String PAGE_NUMBER_LAST_READ = "page_number_last_read"; // integer
        public static final String PAGE_NUMBER_TOTAL = "page_number_total"; // the total number of pages in the book // integer

        // View positioning and zoom for PDF
        public static final String PAN_X = "pan_x";
        public static final String PAN_Y = "pan_y";
        public static final String ZOOM_LEVEL = "zoom_level";

        /**
         * Holds a REFLOW_DB_VALUE constant.
         */
        public static final String REFLOW_ENABLED = "reflow_enabled"; // see REFLOW_DB_VALUE

        /** Whether or not the file needs further fulfillment processing.
         *  {@value FulfillmentStatus#NOT_NEEDED} = Not needed <br/>
         *  {@value FulfillmentStatus#NEEDED} = Needed <br/>
         *  {@value FulfillmentStatus#IN_PROGRESS} = In progress <br/>
         */
        public static final String FULFILLMENT_STATUS = "fulfillment_status";

        /**
         * Protected and separate from FULFILLMENT_STATUS, which carries the three-state value.
         */
        protected static final String NEEDS_FULFILLMENT = "needs_fulfillment";

        public static final String FULFILLMENT_ERROR = "fulfillment_error"; // integer (0 on no error)

        public static final String PASSWORD_REQUIRED = "password_required";  // is a password required // boolean

        /**
         * Matched against the resid or contentid query parameter of a loan URL to decide whether a
         * loan is already on the device.
         */
        public static final String RESOURCE_ID = "resource_id";              // the aquired book resource_id
        public static final String OPERATOR_URL = "operator_url";            // endpoint url to handle requests
        public static final String HAS_ERRORS = "has_errors";                // whether or not the book contains errors
        public static final String CLOUD_STATUS = "cloud_status";

        public static final String CLOUD_DOWNLOAD_ERROR = "cloud_download_error"; // integer

        private static Uri sContentURI = null;

        private Books() {}

        /**
         * Same lazy, cached construction as VendorIDs; returns null while the authority resource
         * is empty.
         */
        public static final Uri getContentURI(Context context) {
            if (sContentURI == null) {
                String authority = context.getString(R.string.content_provider_authority);

                if (!TextUtils.isEmpty(authority)) {
                    sContentURI = Uri.parse(String.format("content://%s/%s", authority, TABLENAME));
                }
            }

            return sContentURI;
        }
    }

    /**
     * Values used for the CLOUD_DOWNLOAD_STATUS column.
     *
     */
    public static final class CloudDownloadStatus {
        public static final int NOMINAL = 0;
        public static final int IN_PROGRESS = 1;
        public static final int ERROR = 2;
    }

    /**
     * Internal class to define the values used for CLOUD_STATUS.
     *
     */
    public static final class CloudStatus {
        /** The book is only in the cloud, not on the device */
        public static final int CLOUD = 1;
        /** the book is only on the device, not in the cloud */
        public static final int DEVICE = 0;
        /** the book is on the device and in the cloud */
        public static final int CLOUD_AND_DEVICE = 2;

        /**
         * DEVICE and CLOUD_AND_DEVICE both mean a local copy exists.
         */
        public static boolean isOnDevice(int status) {
            switch (status) {
                case DEVICE:
                   /* fallthrough */
                case CLOUD_AND_DEVICE:
                    return true;
                case CLOUD:
                    return false;
                // Any int outside the three constants is rejected rather than treated as false.
                default:
                    throw new IllegalArgumentException("Status must be a CloudStatus value.");
            }
        }

        /**
         * CLOUD and CLOUD_AND_DEVICE both mean a cloud copy exists.
         */
        public static boolean isInCloud(int status) {
            switch (status) {
                case CLOUD:
                /* fallthrough */
                case CLOUD_AND_DEVICE:
                    return true;

                case DEVICE:
                    return false;

                // Any int outside the three constants is rejected rather than treated as false.
                default:
                    throw new IllegalArgumentException("Status must be a CloudStatus value.");
            }
        }
    }

    /**
     * Defines the possible values for the FULFILLMENT_STATUS column of the Books table.
     */
    public static final class FulfillmentStatus {
        /** The fulfillment status that corresponds to values which don't need check fulfillment */
        public static final int NOT_NEEDED = 0;
        /** The fulfillment status that corresponds to values needing fulfillment */
        public static final int NEEDED = 1;
        /** The fulfillment status that corresponds to in progress fulfillment status */
        public static final int IN_PROGRESS = 2;
    }
}
