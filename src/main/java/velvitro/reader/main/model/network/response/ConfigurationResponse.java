/*
 * Gson fills the flags, nested objects and page addresses from the configuration JSON through the
 * no-argument constructor, and every getter returns the stored value as is. Absent booleans stay
 * false, so a missing switch reads as off, while absent objects or addresses stay null.
 * getInformationUrl maps an InformationLoadType to one of the four addresses. The nested
 * AppIntroPageConf carries the introduction page, with isSameAs to compare two pages by content.
 */
package velvitro.reader.main.model.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

import loadtype.InformationLoadType;

/**
 * The library's configuration as the platform sends it: feature switches, the user-interests
 * offer, the introduction page and the addresses of the information pages.
 */
public class ConfigurationResponse {

    @Expose
    @SerializedName("libraryConfigEnabled")
    private boolean libraryConfigEnabled;
    @Expose
    @SerializedName("sharingEnabled")
    private boolean sharingEnabled;
    @Expose
    @SerializedName("statisticsEnabled")
    private boolean statisticsEnabled;
    @Expose
    @SerializedName("recommendationsEnabled")
    private boolean recommendationsEnabled;
    @Expose
    @SerializedName("notificationsEnabled")
    private boolean notificationsEnabled;
    @Expose
    @SerializedName("userInterestsEnabled")
    private boolean userInterestsEnabled;
    @Expose
    @SerializedName("friendlyUrlEnabled")
    private boolean friendlyUrlEnabled;
    /**
     * Null when the configuration has no userInterests object, even if userInterestsEnabled is
     * true.
     */
    @Expose
    @SerializedName("userInterests")
    private UserInterests userInterests;
    /**
     * Null when absent, and IntroductionPresenter then fills nothing.
     */
    @Expose
    @SerializedName("appIntroPageConf")
    private AppIntroPageConf appIntroPageConf;
    /**
     * This and the next three addresses are served by getInformationUrl; each stays null when not
     * sent.
     */
    @Expose
    @SerializedName("urlPrivacy")
    private String urlPrivacy;
    @Expose
    @SerializedName("urlTerms")
    private String urlTerms;
    @Expose
    @SerializedName("urlAccessibility")
    private String urlAccessibility;
    @Expose
    @SerializedName("urlAccessibilityCertificate")
    private String urlAccessibilityCertificate;

    public ConfigurationResponse() {
    }

    public boolean isLibraryConfigEnabled() {
        return libraryConfigEnabled;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public boolean isStatisticsEnabled() {
        return statisticsEnabled;
    }

    public boolean isRecommendationsEnabled() {
        return recommendationsEnabled;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isUserInterestsEnabled() {
        return userInterestsEnabled;
    }

    public boolean isFriendlyUrlEnabled() {
        return friendlyUrlEnabled;
    }

    public UserInterests getUserInterests() {
        return userInterests;
    }

    public AppIntroPageConf getAppIntroPageConf() {
        return appIntroPageConf;
    }

    /** The address of the library's information page of that type; null for OTHER or when not configured. */
    public String getInformationUrl(InformationLoadType type) {
        // Switching on a null type throws NullPointerException, so callers pass a checked type.
        // TERMS, for example, gives urlTerms.
        switch (type) {
            case PRIVACY: return urlPrivacy;
            case TERMS: return urlTerms;
            case ACCESSIBILITY: return urlAccessibility;
            case ACCESSIBILITY_CERTIFICATE: return urlAccessibilityCertificate;
            default: return null;
        }
    }

    /** The interests a user may pick from. */
    public static class UserInterests {
        @Expose
        @SerializedName("interests")
        private List<String> interests;

        public List<String> getInterests() {
            return interests;
        }
    }

    /** The introduction page shown after login, and when it is shown. */
    public static class AppIntroPageConf {
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("description")
        private String description;
        @Expose
        @SerializedName("imageUrl")
        private String imageUrl;
        @Expose
        @SerializedName("linkText")
        private String linkText;
        @Expose
        @SerializedName("linkUrl")
        private String linkUrl;
        /**
         * 0 when absent from the JSON.
         */
        @Expose
        @SerializedName("autoCloseSeconds")
        private long autoCloseSeconds;
        /**
         * Both flags are false when absent.
         */
        @Expose
        @SerializedName("alwaysShown")
        private boolean alwaysShown;
        @Expose
        @SerializedName("shownOnFirstLaunch")
        private boolean shownOnFirstLaunch;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLinkText() {
            return linkText;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public long getAutoCloseSeconds() {
            return autoCloseSeconds;
        }

        public boolean isAlwaysShown() {
            return alwaysShown;
        }

        public boolean isShownOnFirstLaunch() {
            return shownOnFirstLaunch;
        }

        /** True when the other page shows the same content (texts, image and link). */
        public boolean isSameAs(AppIntroPageConf other) {
            // Compares title, description, image and both link fields with null-safe equals, so
            // two null titles match. autoCloseSeconds and the two flags are ignored, so a page
            // that changed only its timing still counts as the same. A null other gives false.
            return other != null && Objects.equals(title, other.title) && Objects.equals(description, other.description)
                    && Objects.equals(imageUrl, other.imageUrl) && Objects.equals(linkText, other.linkText)
                    && Objects.equals(linkUrl, other.linkUrl);
        }
    }
}
