package com.peldevo.reader.jni;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.peldevo.reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;

public class RMBook {

	private static final String TAG = "DL Reader [RMBook] ";
    
    private boolean mLoaded = false;               // indicates whether or not document was loaded
    private boolean mHasRenderer = false;          // indicates whether or not renderer is working
    private boolean mPasswordProtected = false;    // document has a password setup to prevent unauthorized access
    private boolean mSearchAllowed = false;        // indicates whether or not searching is allowed
    private String mTitle = null;                  // book title
    private String mCreator = null;                // book creator
    private String mPublisher = null;              // book publisher
    private String mFormat = null;                 // book format
    private String mLanguage = null;               // book language
    private String mDescription = null;            // book description
    private String mIdentifier = null;             // book identifier
    private String mAndroidFileUrl = null;         // file path as supplied by the caller
    private String mRMSDKFileUrl = null;           // SDK specific file url: the file path with the file:// scheme
    private String mThumbNailUrl = null;           // path to the thumbnail
    private RMMimeTypes mMimeType;                 // mime type of book
    private float mDpi;                            // device DPI as provided via the construction of this object
    private PagingMode mPageMode;                  // paging mode
    private PageProgressionDirection mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT; // default page progression direction
    private Vector<String> mDocumentProcessErrors = null; // a collection of process error messages that accumulate during the document load process
    private Vector<String> mDocumentStateErrors = null; // a collection of state error messages
    private RMTocItem mTocRoot = null;             // cache for the root (Table of Contents) 
    private TreeStateManager<RMTocItem> tocManager; // Manages in-memory state for the TOC
    private TreeBuilder<RMTocItem> tableOfContents; // TreeBuilder representing the table of contents

    private long mNativeHandle = 0L;               // Handle object from native side
    
    /**
     * Enumeration for the Media Types used by RenderMobile.
     */
    public enum RMMimeTypes {
        // Supported Types
        PDF {
            public String toString() { return "application/pdf"; }
        },
        EPUB {
            public String toString() { return "application/epub+zip"; }
        },
        ACSM {
            public String toString() { return "application/vnd.adobe.adept+xml"; }
        },
        ACSMNOXML {
            public String toString() { return "application/vnd.adobe.adept"; }
        },
        NONE {
            public String toString() { return ""; }
        }
    };
    
    /**
     * Default constructor.  Does not create a native book handle or mime type.
     */
    public RMBook() 
    {
    }
    
    /**
     * Constructor that should be used.  Calls into SDK to create a native book
     * handle and create a mime type.
     * 
     * @param filename the name/path of the file to open
     * @param dpi the device's dpi setting
     */
    public RMBook(String filename, float dpi)
    {
        mDpi = dpi;
        mPageMode = PagingMode.HARD_PAGES;
		mDocumentProcessErrors = new Vector<String>();
		mDocumentStateErrors = new Vector<String>();
		
        if (null != filename && filename.length() != 0)
        {
            // Extension matching is case-insensitive, so "Book.EPUB" is treated as EPUB; other
            // extensions leave mMimeType null.
            if(filename.toLowerCase().endsWith(".acsm"))
            {
                mMimeType = RMMimeTypes.ACSM;
            } else if(filename.toLowerCase().endsWith(".pdf"))
            {
                mMimeType = RMMimeTypes.PDF;
            } else if(filename.toLowerCase().endsWith(".epub"))
            {
                mMimeType = RMMimeTypes.EPUB;
            }
        }
        
         // Only EPUB and PDF get a native document; for ACSM or an unrecognised or empty name
         // mNativeHandle stays 0 and every later native call runs with a zero handle. The null
         // check on filename above also guards this branch, since mMimeType stays null when
         // filename is null.
         if (mMimeType == RMMimeTypes.EPUB || mMimeType == RMMimeTypes.PDF)
        {
            if(!filename.startsWith("file://"))
            {
                mRMSDKFileUrl = "file://";
            } else
            {
                mRMSDKFileUrl = "";
            }
            mRMSDKFileUrl += filename;
            mAndroidFileUrl = filename;
			RMSDK_JNI.checkThread();
            // The native side is expected to fill mNativeHandle during this call; no handle is
            // assigned on the Java side.
            createDocumentNative(mRMSDKFileUrl, mMimeType.toString(), mDpi);
        }
    }
    
    /**
     * Retrieves the book metadata from the SDK and stores it in this object.
     */
    public void getMetadata()
    {
        String metadata[] = getBookInfo(mNativeHandle);
        // A non-empty array is indexed up to 6, so the native side must supply at least seven
        // entries in the order title, creator, publisher, format, language, description,
        // identifier.
        if (null != metadata && metadata.length > 0) 
        {
            setTitle(metadata[0]);
            setCreator(metadata[1]);
            setPublisher(metadata[2]);
            setFormat(metadata[3]);
            setLanguage(metadata[4]);
            setDescription(metadata[5]);
            setIdentifier(metadata[6]);
        }
    }
    
    /**
     * The TOC root is released before close() so its native object is freed while the document
     * handle is still open.
     */
    protected void finalize() throws Throwable {
    	if (mTocRoot != null)
    	{
    		mTocRoot.release();
    	}
    	close();
    }

    /////////////////////////////////////////////
    // Metadata getter and setter methods
    /////////////////////////////////////////////
    public String getTitle()
    {
        return mTitle;
    }
    
    public void setTitle(String title)
    {
        // Newlines are removed and the title is cut to the length in the
        // max_book_title_display_length resource; that resource must parse as an int or parseInt
        // throws.
        if ( title != null && !title.equals("")) 
        {
            mTitle = title.replaceAll("\\n","");
            int maxDisplayLength = Integer.parseInt(RMSDK_JNI.getContext().getString(R.string.max_book_title_display_length));
            if (mTitle.length() > maxDisplayLength)
            {
                mTitle = mTitle.substring(0, maxDisplayLength);
            }
        } 
        else 
        { 
            // With no usable title the file name is used if the file exists; otherwise a random
            // UUID followed by the mime string, e.g. "<uuid>application/pdf", so the title is not
            // empty. If mAndroidFileUrl is null the title is left unchanged.
            if ( mAndroidFileUrl != null )
            {
            	File f = new File( mAndroidFileUrl );
                if ( f.exists() ) 
                {
                	mTitle = f.getName();
                }
                else if ( mMimeType != null ) 
                {
                    mTitle = UUID.randomUUID() + mMimeType.toString();
                }                
            }
        }
    }
    
    public String getCreator()
    {
        return mCreator;       
    }
        
    public void setCreator(String creator)
    {
        // A null creator is stored as an empty string, unlike the other setters, which ignore null
        // and keep the previous value.
        mCreator = creator == null ? "" : creator;
    }
    
    public String getFileUrl()
    {
        return mAndroidFileUrl;
    }
    
    public RMMimeTypes getMimeType()  
    {
        return mMimeType;
    }
    
    public boolean inStandardPDFMode(){
    	// getMimeType() is null when the constructor saw an unknown extension, and this equals
    	// call would then throw; inReflowedPDFMode compares with == and just returns false.
    	return (getMimeType().equals(RMMimeTypes.PDF) && getPageMode() != PagingMode.FLOW_PAGES);
    }
    
    public boolean inReflowedPDFMode(){
    	return (getMimeType() == RMMimeTypes.PDF && getPageMode() == PagingMode.FLOW_PAGES);
    }
    
    public void setMimeType(RMMimeTypes mimeType)
    {
        if(mimeType == null)
        {
            mMimeType = RMMimeTypes.NONE;
        } 
        else 
        {
            mMimeType = mimeType;
        }
    }
    
    public RMMimeTypes convertStringToMimeType(String mimeType)
    {
        // Unmatched strings, including the ACSMNOXML type, fall through to NONE; a null argument
        // throws NullPointerException.
        RMMimeTypes mType = RMMimeTypes.NONE;
        
        if (mimeType.equalsIgnoreCase("application/pdf")) 
        {
            mType = RMMimeTypes.PDF;
        } 
        else if (mimeType.equalsIgnoreCase("application/epub+zip"))
        {
            mType = RMMimeTypes.EPUB;
        } 
        else if (mimeType.equalsIgnoreCase("application/vnd.adobe.adept+xml"))
        {
            mType = RMMimeTypes.ACSM;
        } 
        else if(mimeType == "") 
        {
            mType = RMMimeTypes.NONE;
        }
        
        return mType;
    }
    
    public void setThumbNailUrl(String fileUrl) 
    {
        if (null != fileUrl) 
        {
            mThumbNailUrl = fileUrl;
        }
    }
    
    public String getThumbNailUrl() 
    {
        return mThumbNailUrl;
    }

    public void setPublisher(String publisher) {
        if (null != publisher) {
            mPublisher = publisher;
        }
    }
    
    public String getPublisher() {
        return mPublisher;
    }
    
    public void setFormat(String format) {
        if (null != format) {
            mFormat = format;
        }
    }
    
    public String getFormat() {
        return mFormat;
    }
    
    public void setLanguage(String lang) {
        if (null != lang) {
            mLanguage = lang;
        }
    }
    
    public String getLanguage() {
        return mLanguage;
    }
    
    public void setDescription(String desc) {
        if (null != desc) {
            mDescription = desc;
        }
    }
    
    public String getDescription() {
        return mDescription;
    }
    
    public void setIdentifier(String ident) {
        if (null != ident) {
            mIdentifier = ident;
        }
    }
    
    public String getIdentifier() {
        return mIdentifier;
    }

    public boolean isSearchAllowed() {
        return mSearchAllowed;
    }
    
    public void setSearchAllowed(boolean allowSearch) {
        // The flag is stored before the native call, so it changes even when the native call
        // fails.
        mSearchAllowed = allowSearch;
        if (mSearchAllowed) {
        	RMSDK_JNI.checkThread();
            allowSearchNative(mNativeHandle);
        } else {
        	RMSDK_JNI.checkThread();
            cancelSearchNative(mNativeHandle);
        }
    }
    
    public Vector<String> getProcessErrorMessages()
    {
    	return mDocumentProcessErrors;
    }
    
    public void receiveDocumentErrorFromJNI(String error)
    {
    	if (mDocumentProcessErrors == null) 
    	{
    		mDocumentProcessErrors = new Vector<String>();
    	}
    	
		// Messages containing W_PDF_STD_SECURITY_PASSWORD are dropped so a password prompt is not
		// reported as a load error.
		if(!(error.contains("W_PDF_STD_SECURITY_PASSWORD"))) 
    	{
			mDocumentProcessErrors.add(error);
    	}
    	
    }
    
    public Vector<String> getStateErrorMessages()
    {
    	return mDocumentStateErrors;
    }

    public enum PageProgressionDirection {
    	/**
    	 * Left to right progression direction
    	 */
        LEFT_TO_RIGHT(1), 
        /**
         * Right to left progression direction
         */
        RIGHT_TO_LEFT(2);

        private final int value;
        private PageProgressionDirection(int v) { value = v; }
        public int getValue() { return value; }
    };

    /**
     * Enum for the Paging Mode used by the renderer.
     */
    public enum PagingMode {
    	/**
    	 * Page by page mode, with one full page shown at a time.
    	 */
        HARD_PAGES(0), 
        /**
         * Page by Page mode, with 2 half pages shown at a time, side by side.
         */
        HARD_PAGES_2UP(1), 
        /**
         * Continuous follow mode with the page text flowing across the screen
         */
        FLOW_PAGES(2),  
        /**
         * Continuous verticle follow mode
         */
        SCROLL_PAGES(3), 
        SCROLL(4);

    	private final int value;
        private PagingMode(int pageMode) { value = pageMode; } 
    };
    
    public enum CSSMediaType {
        /**
         * CSS Media Type for embedded CSS
         */
        SCREEN {public String toString() { return "screen"; }},
        ALL {public String toString() { return "all"; }},
        BRAILLE {public String toString() { return "braille"; }},
        EMBOSSED {public String toString() { return "embossed"; }},
        HANDHELD {public String toString() { return "handheld"; }},
        PRINT {public String toString() { return "print"; }},
        PROJECTION {public String toString() { return "projection"; }},
        SPEECH {public String toString() { return "speech"; }},
        TTY {public String toString() { return "tty"; }},
        TV {public String toString() { return "tv"; }},
        
        /*
         * The white*100/150/200* styles indicate text colored black on a white background with the 
         * *100/150/200* values representing the magnitude of increased line height, word space and letter space.
         */
        WHITEDEFAULT100 {public String toString() { return "whitedefault100"; }},
        WHITEDEFAULT150 {public String toString() { return "whitedefault150"; }},
        WHITEDEFAULT200 {public String toString() { return "whitedefault200"; }},
        WHITECOURIER100 {public String toString() { return "whitecourier100"; }},
        WHITECOURIER150 {public String toString() { return "whitecourier150"; }},
        WHITECOURIER200 {public String toString() { return "whitecourier200"; }},
        WHITEMINION100 {public String toString() { return "whiteminion100"; }},
        WHITEMINION150 {public String toString() { return "whiteminion150"; }},
        WHITEMINION200 {public String toString() { return "whiteminion200"; }},
        WHITEMYRIAD100 {public String toString() { return "whitemyriad100"; }},
        WHITEMYRIAD150 {public String toString() { return "whitemyriad150"; }},
        WHITEMYRIAD200 {public String toString() { return "whitemyriad200"; }},
        
        /*
         * The black*100/150/200* styles indicate text colored white on a black background with the 
         * *100/150/200* values representing the magnitude of increased line height, word space and letter space.
         */
        BLACKDEFAULT100 {public String toString() { return "blackdefault100"; }},
        BLACKDEFAULT150 {public String toString() { return "blackdefault150"; }},
        BLACKDEFAULT200 {public String toString() { return "blackdefault200"; }},
        BLACKCOURIER100 {public String toString() { return "blackcourier100"; }},
        BLACKCOURIER150 {public String toString() { return "blackcourier150"; }},
        BLACKCOURIER200 {public String toString() { return "blackcourier200"; }},
        BLACKMINION100 {public String toString() { return "blackminion100"; }},
        BLACKMINION150 {public String toString() { return "blackminion150"; }},
        BLACKMINION200 {public String toString() { return "blackminion200"; }},
        BLACKMYRIAD100 {public String toString() { return "blackmyriad100"; }},
        BLACKMYRIAD150 {public String toString() { return "blackmyriad150"; }},
        BLACKMYRIAD200 {public String toString() { return "blackmyriad200"; }},
        
        /*
         * The sepia*100/150/200* styles indicate text colored black on a sepia background with the 
         * *100/150/200* values representing the magnitude of increased line height, word space and letter space.
         */
        SEPIADEFAULT100 {public String toString() { return "sepiadefault100"; }},
        SEPIADEFAULT150 {public String toString() { return "sepiadefault150"; }},
        SEPIADEFAULT200 {public String toString() { return "sepiadefault200"; }},
        SEPIACOURIER100 {public String toString() { return "sepiacourier100"; }},
        SEPIACOURIER150 {public String toString() { return "sepiacourier150"; }},
        SEPIACOURIER200 {public String toString() { return "sepiacourier200"; }},
        SEPIAMINION100 {public String toString() { return "sepiaminion100"; }},
        SEPIAMINION150 {public String toString() { return "sepiaminion150"; }},
        SEPIAMINION200 {public String toString() { return "sepiaminion200"; }},
        SEPIAMYRIAD100 {public String toString() { return "sepiamyriad100"; }},
        SEPIAMYRIAD150 {public String toString() { return "sepiamyriad150"; }},
        SEPIAMYRIAD200 {public String toString() { return "sepiamyriad200";}};
    };

    public PagingMode getPageMode() {
    	return mPageMode;
    }
    public void setPageMode(PagingMode mPageMode)
    {
        this.mPageMode = mPageMode;
        RMSDK_JNI.checkThread();
        setPagingModeNative(mNativeHandle, this.mPageMode.value);
    }
    
    public PageProgressionDirection getPageDirection() 
    {
        return mPageDirection;
    }
    
    /**
     * 2 and 1 come from the native page progression value; any other value falls back to the
     * language, treating "ar" and "he" as right to left. Call after metadata is loaded so
     * getLanguage() is set.
     */
    private void setPageDirection(int direction) {
    	if (direction == 2) // right to left
    	{
    		mPageDirection = PageProgressionDirection.RIGHT_TO_LEFT; 
    	} 
    	else if (direction == 1) // left to right
    	{
        	mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
    	} 
    	else
    	{
    		if (getLanguage() != null && 
    				(getLanguage().contentEquals("ar") ||
    				(getLanguage().contentEquals("he")))) // right to left languages
    		{
    			mPageDirection = PageProgressionDirection.RIGHT_TO_LEFT;
    		}
    		else
    		{
    			mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
    		}
    	}
    }
    
    /////////////////////////////////////
    // Native methods
    /////////////////////////////////////
    /**
     * Calls into the SDK to create a native book (or document) handle
     * 
     * @param file file URL
     * @param mimeType file type - epub, pdf...
     * @param dpi the DPI of the device, as provided by construction of this object
     */
    private native void createDocumentNative(String file, String mimeType, float dpi);
    
    /**
     * Calls into the SDK to free resources associated with a book handle.
     */
    private native void closeNative(long nativeHandle);
    
    /**
     * Loads the document into memory.
     */
    public void load() 
    {
    	this.load(null);
    }

    /**
     * Loads the document into memory.
     */
    private native void loadNative(long nativeHandle, Object activity);
    
    /**
     * Indicates the document was successfully loaded.
     */
    public boolean isLoaded() 
    {
        return mLoaded;
    }

    /**
     * Indicates whether the document is password protected.
     */
    public boolean isPasswordProtected()
    {
        return mPasswordProtected;
    }

    public void load(Activity activityCalledFrom)
    {
		// Loading is skipped once mLoaded is true; mLoaded is only set outside this class,
		// presumably from native code after a successful load.
		if(!mLoaded)
        {
    		RMSDK_JNI.checkThread();
            loadNative(mNativeHandle, activityCalledFrom);
        }
    }
    
    /**
     * Attempt to set a new password for decrypting
     * the document.
     * 
     * @param password the password to use
     */
    public void setPassword(String password) 
    {
        if (null != password)
        {
    		RMSDK_JNI.checkThread();
            setDocumentPasswordNative(mNativeHandle, password);
        }
    }
    
    private native void setDocumentPasswordNative(long nativeHandle, String password);
    
    /**
     * Retrieve the table of contents from the book.
     * @return the RMTocItem representing the root of the table of contents.
     */
    public RMTocItem getRootOfToc()
    {
    	// The root is cached after the first successful fetch; if the native call throws, null is
    	// returned and the next call tries again.
    	if (mTocRoot == null)
    	{
			try
			{
				RMSDK_JNI.checkThread();
				mTocRoot = getRootTocItemNative(mNativeHandle);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
    	}
    	return mTocRoot;
    }
    
	public TreeBuilder<RMTocItem> getTableOfContents()
    {
    	// The tree is built only once; later calls return the same builder even if the TOC root
    	// was null the first time.
    	if (tableOfContents == null && tocManager == null)
    	{
    		tocManager = new InMemoryTreeStateManager<RMTocItem>();
            tableOfContents = new TreeBuilder<RMTocItem>(tocManager);
    		
    		RMTocItem root = getRootOfToc();
    		if (root != null)
    		{
    			// An untitled or location-less root takes the book title and the document start so
    			// the top node is always selectable.
    			if (TextUtils.isEmpty( root.getTitle() )) 
    			{
    				root.setTitle( getTitle() );
    			}
    			if (TextUtils.isEmpty( root.getLocation() )) 
    			{
    				root.setLocation( getBeginningLocation() );
    			}
                tableOfContents.sequentiallyAddNextNode(root, 0);
                walkTableOfContents(root);
    		}
    	}
    	return tableOfContents;
    }
    
    private void walkTableOfContents(RMTocItem item)
    {
		// Children are released after recursion; the tree keeps references to them, so their Java
		// objects must stay usable without the native data.
		for (int i = 0; i < item.getChildCount(); i++){
			try {
				RMTocItem child = item.getChild(i);
				tableOfContents.addRelation(item, child);
				walkTableOfContents(child);
				child.release();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
    }

    private native RMTocItem getRootTocItemNative(long nativeHandle);

    /**
     * Creates the renderer once the document is loaded.
     * @return true if a renderer exists
     */
    public boolean createRenderer()
    {
        // A renderer is only created after load and only once; the flag records the native result.
        if(mLoaded && !mHasRenderer)
        {
    		RMSDK_JNI.checkThread();
            mHasRenderer = createRendererNative(mNativeHandle);
        }
        return mHasRenderer;
    }
    
    private native boolean createRendererNative(long nativeHandle);

    /**
     * A convenience method that calls the createRenderer() method and also sets the paging mode.
     * @return the state of the renderer
     */
    public boolean createRenderer(PagingMode mode)
    {
        // Paging mode is sent even if no renderer was created, and mPageMode is not updated here,
        // unlike setPageMode.
        this.createRenderer();
		RMSDK_JNI.checkThread();
        setPagingModeNative(mNativeHandle, mode.value);
        return mHasRenderer;
    }
    
    private native void setPagingModeNative(long nativeHandle, int mode);

    /**
     * Destroys the renderer.
     * @return true if a renderer still exists
     */
    public boolean destroyRenderer()
    {
        if(mLoaded && mHasRenderer)
        {
    		RMSDK_JNI.checkThread();
            boolean rendererDestroyed = destroyRendererNative(mNativeHandle);
            // If the native destroy fails the renderer is still considered present.
            if(rendererDestroyed)
            {
                mHasRenderer = false;
            } 
            else 
            {
                mHasRenderer = true;
            }
        }
        return mHasRenderer;
    }
    
    private native boolean destroyRendererNative(long nativeHandle);
    
    public void setRendererViewport(double width, double height)
    {
        // Sets the renderer viewport size; this does not resize the surface.
		RMSDK_JNI.checkThread();
        setRendererViewportNative(mNativeHandle, width, height);
    }
    
    private native void setRendererViewportNative(long nativeHandle, double width, double height);
    
    /**
     * Tells whether the renderer has been initialized or not
     * @return True if the renderer is ready to be used
     */
    public boolean isReadyForRendering()
    {
        return mHasRenderer;
    }
    
    @Deprecated
    private native RMLinkInfo[] getInternalLinksNative(long nativeHandle);
    
    @Deprecated
    private native RMLinkInfo[] getExternalLinksNative(long nativeHandle);
    
    /**
     * Closes the native document and releases its handle.
     */
    public void close()
    {
        // Closing runs when either the document is loaded or a handle exists, and resets both so a
        // second close (e.g. from finalize) does nothing.
        if ( mLoaded || mNativeHandle != 0 ){
        	RMSDK_JNI.checkThread();
            closeNative(mNativeHandle);
            mNativeHandle = 0;
            mLoaded = false;
        }
    }

    /**
     * High-level draw routine.  Clears the surface bitmap to white and renders into it.
     * 
     * @param surf an RMSurface object representing the drawing area 
     * @return the result of the native draw call
     */
    public boolean draw(RMSurface surf)
    {
        // The bitmap is cleared to white first so areas the renderer does not paint do not keep
        // the previous frame.
        surf.getBitmap().eraseColor(Color.WHITE);
		RMSDK_JNI.checkThread();
        return drawNative(mNativeHandle, surf);
    }
    
    /**
     * Get the current Navigation matrix from native code.  See Android documentation 
     * for Matrix usage in general.
     * 
     * The six native values are placed into the 9-element array of an Android Matrix.
     * 
     * @return a Matrix object representing the current navigation matrix.  Returns
     * an identity matrix if there was a native problem getting the matrix.
     */
    public Matrix getNavigationMatrix()
    {
		RMSDK_JNI.checkThread();
        Matrix m = new Matrix();
        float[] values = getNavigationMatrixNative(mNativeHandle);
		// The native side returns six values column by column (a, b, c, d, e, f as sx, ky, kx, sy,
		// tx, ty) while Android Matrix stores nine values row by row, so each value is placed at
		// its row-major index below.
		float[] transposeValues = new float[9];

        // Anything other than exactly six values is treated as a failure and the matrix stays
        // identity; a shorter array would otherwise throw on indexing.
        if(values != null && values.length == 6)
        {
			transposeValues[0] = values[0]; // sx
			transposeValues[3] = values[1]; // ky

			transposeValues[1] = values[2]; // kx
			transposeValues[4] = values[3]; // sy

			transposeValues[2] = values[4]; // tx
			transposeValues[5] = values[5]; // ty

			// The bottom row must be 0, 0, 1 so the matrix stays affine; without it Matrix would
			// apply a perspective divide.
			transposeValues[6] = 0.0f;
			transposeValues[7] = 0.0f;
			transposeValues[8] = 1.0f;

			m.setValues(transposeValues);
        } 
        else
        {
			Log.w(TAG, "getNavigationMatrix(): RMSDK could not supply a navigation matrix, returning identity matrix to client");
        }
        return m;
    }
    
    private native float[] getNavigationMatrixNative(long nativeHandle);
    
    /**
     * Sets the Navigation matrix within native code.  See Android documentation 
     * for Matrix usage in general.  The matrix values are decomposed and passed 
     * to native code as 6 floats.
     * 
     * @param m a Matrix object holding the client or the modified client retrieved 
     * version of the navigation Matrix.
     */
    public void setNavigationMatrix(Matrix m)
    {
		RMSDK_JNI.checkThread();
		float[] values = new float[9];
		m.getValues(values);
		// Matrix.getValues fills row-major order (0 scaleX, 1 skewX, 2 transX, 3 skewY, 4 scaleY,
		// 5 transY), while the native side takes a, d, b, e, c, f; this picks 0, 3, 1, 4, 2, 5 so
		// it mirrors the mapping in getNavigationMatrix.
		setNavigationMatrixNative(mNativeHandle, values[0], values[3], values[1], values[4], values[2], values[5]);
    }
    
    private native void setNavigationMatrixNative(long nativeHandle, float a, float d, float b, float e, float c, float f);
    
    private native boolean drawNative(long nativeHandle, RMSurface surf);
    
    /***************************************************
     * Page creation & movement methods start here
     ***************************************************/
    /**
     * Move forward one screen.
     */
    public boolean nextScreen() 
    {
		RMSDK_JNI.checkThread();
        return nextScreenNative(mNativeHandle);
    }
    
    private native boolean nextScreenNative(long nativeHandle);
    
    /**
     * Move backward one screen.
     */
    public boolean previousScreen() 
    {

		RMSDK_JNI.checkThread();
        return prevScreenNative(mNativeHandle);
    }
    
    private native boolean prevScreenNative(long nativeHandle);
    
    /**
     * Determine whether you are on the first screen.
     * 
     * @return boolean indicating first screen is in view
     */
    public boolean isFirstScreen()
    {
		RMSDK_JNI.checkThread();
        return isFirstScreenNative(mNativeHandle);
    }
    
    private native boolean isFirstScreenNative(long nativeHandle);
    
    /**
     * Determine whether you are on the last screen.
     * 
     * @return boolean indicating last screen is in view
     */
    public boolean isLastScreen()
    {
		RMSDK_JNI.checkThread();
        return isLastScreenNative(mNativeHandle);
    }
    
    private native boolean isLastScreenNative(long nativeHandle);
    
    /***************************************************
     * Location methods start here
     ***************************************************/
    /**
     * Retrieve the location at the beginning of the document.
     * 
     * @return the location at the beginning of the document
     */
    public String getBeginningLocation()
    {
        RMLocation location = null;
        String strLocation = null;
        // Each location getter wraps the native pointer in RMLocation, copies out the bookmark
        // string and releases the native location in finally, so only the string leaves the
        // method; on failure null is returned.
        try 
        {
    		RMSDK_JNI.checkThread();
            location = new RMLocation(getBeginningLocationNative(mNativeHandle));
            strLocation = location.getBookmark();
        } 
        catch (Exception e) 
        { 
        	RMLog.d(TAG, "RMLocationNative object not created in getBeginningLocationNative!");
        } 
        finally 
        {
        	if (location != null)
            {
            	location.release();
            }
        }
        return strLocation;
    }
    
    private native long getBeginningLocationNative(long nativeHandle);
    
    /**
     * Retrieve the location at the end of the document.
     * 
     * @return the location at the end of the document
     */
    public String getEndLocation()
    {
        RMLocation location = null;
        String strLocation = null;
        try 
        {
    		RMSDK_JNI.checkThread();
    		location = new RMLocation(getEndLocationNative(mNativeHandle));
            strLocation = location.getBookmark();
        } 
        catch (Exception e)
        {
        	RMLog.d(TAG, "RMLocationNative object not created in getEndLocationNative!");
        } 
        finally 
        {
			if (location != null)
            {
            	location.release();
            }
        }
        return strLocation;
    }
    
    private native long getEndLocationNative(long nativeHandle);
    
    /**
     * Retrieve the location at the current position within the document.
     * 
     * @return the location at the current position of the document
     */
    public String getCurrentLocation()
    {
        RMLocation location = null;
        String strLocation = null;
        try 
        {
    		RMSDK_JNI.checkThread();
            location = new RMLocation(getCurrentLocationNative(mNativeHandle));
            strLocation = location.getBookmark();
        } 
        catch (Exception e) 
        {
        	RMLog.d(TAG, "RMLocationNative object not created in getCurrentLocationNative!");
        }
        finally 
        {
			if (location != null)
        	{
        		location.release();
        	}
        }
        return strLocation;
    }

    private native long getCurrentLocationNative(long nativeHandle);
    
    /**
     * Retrieve the beginning location of the current document screen.
     * 
     * @return the beginning location of the current screen
     */
    public String getStartOfCurrentScreen()
    {
        RMLocation location = null;
        String strLocation = null;
        
        try 
        {
    		RMSDK_JNI.checkThread();
			location = new RMLocation(getStartOfCurrentScreenNative(mNativeHandle));	
			strLocation = location.getBookmark();
        }
        // If we see an error here, we can retrieve the beginning of the document.
        catch (Exception e) { 
        	
        	RMLog.d(TAG, "RMLocationNative object not created in getStartOfCurrentScreenNative!");
        	
        	// On failure the start of the document is returned instead, so callers get a usable
        	// bookmark where possible.
        	try {
        		RMSDK_JNI.checkThread();
				location = new RMLocation(getBeginningLocationNative(mNativeHandle));
				strLocation = location.getBookmark();
			} catch (Exception e2) {
	        	RMLog.w(TAG, "RMLocationNative also not created for getBeginningLocationNative in getStartOfCurrentScreenNative!");
			} 
		}
		finally {
        	if (location != null)
        	{
        		location.release();
        	}
		}
        return strLocation;
    }
    
    private native long getStartOfCurrentScreenNative(long nativeHandle);
    
    /**
     * Retrieve the end location of the current document screen.
     * 
     * @return the end location of the current screen
     */
    public String getEndOfCurrentScreen()
    {
        RMLocation location = null;
        String strLocation = null;
        try 
        {
    		RMSDK_JNI.checkThread();
            location = new RMLocation(getEndOfCurrentScreenNative(mNativeHandle));
            strLocation = location.getBookmark();
        } 
        // If we see an error here, we can retrieve the end of the document.
        catch (Exception e) 
        {
        	
        	RMLog.d(TAG, "RMLocationNative object not created in getEndOfCurrentScreenNative!");
        	
        	// On failure the end of the document is returned instead.
        	try 
        	{
        		RMSDK_JNI.checkThread();
				location = new RMLocation(getEndLocationNative(mNativeHandle));
				strLocation = location.getBookmark();
			} 
        	catch (Exception e2) 
			{
	        	RMLog.w(TAG, "RMLocationNative also not created for getEndLocationNative in getEndOfCurrentScreenNative!");
			} 
		}
        finally 
        {
        	if (location != null)
        	{
        		location.release();
        	}
        }
        return strLocation;
    }

    private native long getEndOfCurrentScreenNative(long nativeHandle);
    
    public String getTextAtLocation(String start, String end) {
    	String result = "";
    	// Both bounds must be non-empty; otherwise the native call is skipped and an empty string
    	// is returned.
    	if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
    		RMSDK_JNI.checkThread();
    		result = getTextAtLocationNative(mNativeHandle, start, end);
    	}
    	return result;
    }
    
    private native String getTextAtLocationNative(long nativeHandle, String start, String end);
    
    
    /***************************************************
     * Interactivity & Jump To methods start here
     ***************************************************/

    public String hitTest(double x, double y, int flags)
    {
        RMLocation location = null;
        String strLocation = null;
        try 
        {
    		RMSDK_JNI.checkThread();
            location = new RMLocation(hitTestNative(mNativeHandle, x, y, flags) );
            strLocation = location.getBookmark(); 
        } 
        catch (Exception e) 
        {
        	RMLog.d(TAG, "RMLocationNative object not created in hitTestNative!");
        } 
        finally 
        {
        	if (location != null)
        	{
        		location.release();
        	}
        }
        return strLocation;
    }
    
    private native long hitTestNative(long nativeHandle, double x, double y, int flags);
    
    // Retrieves word boundary information at the given point.
    public boolean getWordBoundary( double x, double y, int hitTestFlags, long[] locations, double[] wordBoundsDevice, double[] wordBoundsDocument, int pageNum, boolean initSelection )
    {
		RMSDK_JNI.checkThread();
        return getWordBoundaryNative( mNativeHandle, x, y, hitTestFlags, locations, wordBoundsDevice, wordBoundsDocument, pageNum, initSelection );
    }
    
    private native boolean getWordBoundaryNative( long nativeHandle, double x, double y, int hitTestFlags, long[] locations, double[] wordBoundsDevice, double[] wordBoundsDocument, int pageNum, boolean initSelection );
    
    /**
     * Move to the position within the document specified by the input location.
     * 
     * @param location the location within the document to jump to
     */
    public void jumpToLocation(String location)
    {
    	// Null or empty locations are ignored so the native side never sees them.
    	if (null != location && location.length() != 0)
    	{
            RMSDK_JNI.checkThread();
            jumpToLocationNative(mNativeHandle, location);
    	}
    }
    
    private native void jumpToLocationNative(long nativeHandle, String location);
       
    public RMLinkInfo[] getPageLinks() 
    {
    	ArrayList<RMLinkInfo> allLinksArrayList = new ArrayList<RMLinkInfo>();
    	// Links are fetched by index until the native side returns null; internal links come
    	// first, then external links, each indexed from 0.
    	int iterator = 0;
    	RMLinkInfo link = getInternalLinkNative(mNativeHandle, iterator);
    	
    	while (link != null)
    	{
    		allLinksArrayList.add(link);
    		iterator++;
        	link = getInternalLinkNative(mNativeHandle, iterator);

    	}
    	
    	iterator = 0;
    	link = getExternalLinkNative(mNativeHandle, iterator);
    	
    	while (link != null)
    	{
    		allLinksArrayList.add(link);
    		iterator++;
        	link = getExternalLinkNative(mNativeHandle, iterator);
    	}
    	
    	// An empty result is a zero-length array, never null.
    	RMLinkInfo[] allLinks = new RMLinkInfo[ allLinksArrayList.size() ];
        if (allLinksArrayList.size() != 0) 
        {
        	allLinksArrayList.toArray(allLinks);
        }
		return allLinks;
    }
        
    private native RMLinkInfo getInternalLinkNative(long nativeHandle, int index );
    
    private native RMLinkInfo getExternalLinkNative(long nativeHandle, int index );
    
    /***************************************************
     * Note, Bookmarks, Highlight search methods start here
     ***************************************************/
    public RMRange search(String startLocation, String endLocation, int searchFlags, String query) {
		RMSDK_JNI.checkThread();
        return searchNative(mNativeHandle, startLocation, endLocation, searchFlags, query);
    }
    
    public native RMRange searchNative(long nativeHandle, String docBeginLocation, String docEndLocation, int searchFlags, String query);   

    public RMContentIterator getContentIterator(RMLocation location) {
		RMSDK_JNI.checkThread();
        // The location must not be null and must still hold its native handle; callers keep
        // ownership of it.
        return getContentIteratorNative(mNativeHandle, location.getHandle());
    }
    
    public native RMContentIterator getContentIteratorNative(long nativeHandle, long location);   
    
    /**
     * Retrieve a RMLocation object from the Location bookmark string.
     * 
     * @param bookmark the location bookmark string
     * 
     * @return a RMLocation object for the location specified
     */
    public RMLocation getLocationFromBookmark(String bookmark) throws Exception {
		RMSDK_JNI.checkThread();
        // The caller owns the returned location and must release it.
        return new RMLocation(getLocationFromBookmarkNative(mNativeHandle, bookmark));
    }
    
    private native long getLocationFromBookmarkNative(long nativeHandle, String location);
    
    /**
     * Retrieve a RMRangeInfo object for the given range specified by location pointers
     * 
     * @param startLocation the RMLocation object representing the start of the range
     * @param endLocation the RMLocation object representing the end of the range
     * 
     * @return a RMRangeInfo object representing the specified range
     */
    public RMRangeInfo getRangeInfo(RMLocation startLocation, RMLocation endLocation) {
		RMSDK_JNI.checkThread();
        return new RMRangeInfo( getRangeInfoNative(mNativeHandle, startLocation.getHandle(), endLocation.getHandle()));
    }
    
    private native long getRangeInfoNative(long nativeHandle, long startLoc, long endLoc);
    
    /**
     * Retrieves information, such as Title and Author, for a specified document.
     */
    public native String[] getBookInfo(long nativeHandle);
    
    /****************************************
     * Page Direction Getter & Setter
     ****************************************/
    private native int getPageProgressionDirectionNative(long nativeHandle);
    
    public void initializePageProgressionDirection() {
    	RMSDK_JNI.checkThread();
        setPageDirection(getPageProgressionDirectionNative(mNativeHandle));

    }
    /**
     * Set the CSS Media used by the renderer
     * @param mediaType a CSSMediaType object that contains the name of the CSS
     */
    public void setCSSMediaType(CSSMediaType mediaType) {
		RMSDK_JNI.checkThread();
        setCSSMediaTypeNative(mNativeHandle, mediaType.toString());
    }
    
    private native void setCSSMediaTypeNative(long nativeHandle, String mediaType);
    
    /**
     * Sets whether or not page numbers are displayed
     * @param displayPageNumbers a boolean flagging whether or not page numbers are displayed
     */
    public void setPageNumberDisplay(boolean displayPageNumbers)
    {
		RMSDK_JNI.checkThread();
        setPageNumberDisplayNative(mNativeHandle, displayPageNumbers);
    }

    /**
     * Make the native call to get the license info from RM
     * @return the RMLicenseMetadata objects for the licenses associated with the document.
     */
    public RMLicenseMetadata[] getMetadataForLicenses()
    {
    	// Unlike the other native wrappers this one does not call checkThread().
    	return getMetadataForLicensesNative(mNativeHandle);
    }
    
    private native RMLicenseMetadata[] getMetadataForLicensesNative(long nativeHandle);
    
    private native void setPageNumberDisplayNative(long nativeHandle, boolean displayPageNumbers);
    private native void allowSearchNative(long nativeHandle);
    private native void cancelSearchNative(long nativeHandle);
	private native void setMarginsNative(long nativeHandle, double top, double right, double bottom, double left);
	private native double getPageCountNative(long nativeHandle);
	private native double getCurrentPageNumberNative(long nativeHandle);
	private native void jumpToPageNative(long nativeHandle, double pageNumber);
	private native void setFontSizeNative(long nativeHandle, double fontSize);
	private native double getFontSizeNative(long nativeHandle);
	private native int compareLocationsNative(long nativeHandle, String firstLocation, String secondLocation);
	
	public int compareLocations(String firstLocation, String secondLocation) {
		RMSDK_JNI.checkThread();
		return compareLocationsNative(mNativeHandle, firstLocation, secondLocation);
	}
	
	public double getPageCount() {
		RMSDK_JNI.checkThread();
		return getPageCountNative(mNativeHandle);
	}
	
	public double getCurrentPageNumber() {
		RMSDK_JNI.checkThread();
		return getCurrentPageNumberNative(mNativeHandle);
	}
	
	/**
	 * The int page number is widened to double for the native call.
	 */
	public void jumpToPage(int pageNumber) {
		RMSDK_JNI.checkThread();
		jumpToPageNative(mNativeHandle, pageNumber);
	}
	
	public void setMargins(double top, double right, double bottom, double left)
	{
		RMSDK_JNI.checkThread();
		setMarginsNative(mNativeHandle, top, right, bottom, left);
	}
	
	public void setFontSize(double fontSize) {
		RMSDK_JNI.checkThread();
		setFontSizeNative(mNativeHandle, fontSize);
	}
	
	public double getFontSize() {
		RMSDK_JNI.checkThread();
		return getFontSizeNative(mNativeHandle);
	}

	/**
	 * Get the natural size of the book.  This is the logical dimensions in points
	 * of a single page.
	 * @return RectF object with horizontal and vertical dimensions
	 */
	public RectF getNaturalSize() {
		RMSDK_JNI.checkThread();
		float[] rectVals = getNaturalSizeNative(mNativeHandle);
		// The native array is ordered x1, x2, y1, y2, so indices 0 and 2 are left and top and 1
		// and 3 are right and bottom; RectF takes left, top, right, bottom, hence the 0, 2, 1, 3
		// order.
		return new RectF( rectVals[0], rectVals[2], rectVals[1], rectVals[3] );
	}

	/**
	 * Get the set DPI / PPI for calculating sizes and layout
	 * @return float DPI
	 */
	public float getDpi() {
		return mDpi;
	}

	/**
	 * Set the DPI / PPI for calculating sizes and layout
	 * @param dpi the new dpi
	 */
	public void setDpi(float dpi) {
		RMSDK_JNI.checkThread();
		// The native side is updated before mDpi, so the field changes only if the native call
		// returns normally.
		setDpiNative(mNativeHandle, dpi);
		mDpi = dpi;
	}

	
	/**
	 * Retrieve the natural size of a single page, unscaled for the device resolution
	 * to be invoked only after loading the document
	 * @return float[] containing x1,x2,y1,y2 of the MediaBox in points
	 */
	private native float[] getNaturalSizeNative(long nativeHandle);
	
	/**
	 * Set the DPI / PPI from the application.
	 * @param dpi the new dpi
	 */
	private native void setDpiNative(long nativeHandle, float dpi);
    
}
