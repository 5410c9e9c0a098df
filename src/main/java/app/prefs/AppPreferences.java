/*
 * Keeps the app's settings, session and login data, tokens and cached server responses, behind one
 * lazily created shared instance. Almost every read and write goes through an encrypted store; a
 * second, plain SharedPreferences file is only cleared and read by getActivationData. Objects are
 * saved as JSON strings by writeObject. Most object getters read their own key first, then fall
 * back to a scan of all stored values via findStoredObject, then to an empty or default object.
 * The typed read helpers reset a value of the wrong type to the default. Several URL, id and
 * feature getters are derived from the stored ClientLibrary and ConfigurationResponse.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import download.DownloadType;
import es.velvitro.odiloapp.R;
import filters.FilterItem;
import json.JsonMapper;
import login.LoginResponse;
import patrons.PatronsResponse;
import security.KeyProvider;
import sorting.SortPreference;
import storage.EncryptedPreferences;
import tracking.TokenTracker;
import tutors.Tutor;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import velvitro.reader.base.view.App;
import velvitro.reader.logIn.model.models.ClientLibrary;
import velvitro.reader.logIn.model.models.RefreshToken;
import velvitro.reader.main.model.network.response.ConfigurationResponse;
import velvitro.reader.main.model.network.response.FooterResponse;
import velvitro.reader.main.model.network.response.ParamsResponse;
import velvitro.reader.search.model.network.response.SearchFilterResponse;

import org.json.JSONException;

/**
 * Every accessor reads or writes the backing stores on each call, with no cached copies in fields,
 * so a value written by one method is seen by the next read.
 */
public class AppPreferences {
    /**
     * Set on the first getInstance call and reused for the rest of the process.
     */
    private static AppPreferences instance;
    private final Context context;
    /**
     * Plain preferences file; only clear2 and getActivationData touch it.
     */
    private final SharedPreferences prefs;
    /**
     * Encrypted store that backs every accessor except getActivationData; opened with the key from
     * KeyProvider turned into a string.
     */
    private final EncryptedPreferences store;

    private AppPreferences(final Context context) {
        this.context = context;

        // The plain file and the encrypted store are named with the same prefix plus the package
        // name, taken here from the given context and below from the application context.
        prefs = context.getSharedPreferences("com.adobe.reader.preferences_" + context.getPackageName(), Context.MODE_PRIVATE);

        String prefsName = "com.adobe.reader.preferences_" + context.getApplicationContext().getPackageName();

        store = new EncryptedPreferences(context.getApplicationContext(), String.valueOf(KeyProvider.getInstance().getKey()), prefsName);

        // Runs on every construction, so the version key is written once per process and again
        // after clear2 only when the next process starts.
        putString2("PrefsVersion", "1.0");

    }

    public static AppPreferences getInstance() {
        // Later calls return the same object, so the context captured here stays in use.
        if (instance == null) instance = new AppPreferences(App.getContext());
        return instance;
    }

    /**
     * Each put helper opens its own editor and applies one key, so the write helpers never batch
     * several keys together.
     */
    private void putString2(String key, String value) {
        store.edit().putString(key, value).apply();
    }

    private void putBoolean2(String key, boolean value) {
        store.edit().putBoolean(key, value).apply();
    }

    private void putPendingResources(Set<String> value) {
        store.edit().putStringSet("reader_pending_request_resources", value).apply();
    }

    private void putLong2(String key, long value) {
        store.edit().putLong(key, value).apply();
    }

    private void putInt2(String key, int value) {
        store.edit().putInt(key, value).apply();
    }

    /**
     * A null store yields the default. If the key holds another type, for example the string "3",
     * the cast fails, the default is written back as an int and returned, so the next read
     * succeeds without the exception.
     */
    private int readInt(String key, int defaultValue) {
        try {
            return store != null ? store.getInt(key, defaultValue) : defaultValue;
        } catch (ClassCastException e) {
            putInt2(key, defaultValue);
            return defaultValue;
        }
    }

    /**
     * An empty stored string counts as missing: a stored "" with default "en" returns "en".
     * Callers test for "" to detect absence.
     */
    private String readString(String key, String defaultValue) {
        String value = store.getString(key, defaultValue);
        return value != null && !value.isEmpty() ? value : defaultValue;
    }

    /**
     * Same recovery as readInt: a value of the wrong type is replaced by the default long.
     */
    private long readLong(String key, long defaultValue) {
        try {
            return store != null ? store.getLong(key, defaultValue) : defaultValue;
        } catch (ClassCastException e) {
            putLong2(key, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Same recovery as readInt: a value of the wrong type is replaced by the default boolean.
     */
    private boolean readBoolean(String key, boolean defaultValue) {
        try {
            return store != null ? store.getBoolean(key, defaultValue) : defaultValue;
        } catch (ClassCastException e) {
            putBoolean2(key, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Objects, lists and arrays are all stored as one JSON string under the given key, the form
     * that the getters decode with JsonMapper.
     */
    private <E> void writeObject(String key, E object) {
        putString2(key, new JsonMapper().toJson(object));
    }

    // Reads an object stored under its class name, or else scans all stored values for JSON matching the class
    @Deprecated
    private Object findStoredObject(Class<?> clazz) {
        // The first lookup uses the fully qualified class name as its key; for an array class this
        // is the JVM name from Class.getName.
        String oldValue = readString(clazz.getName(), "");
        if (!oldValue.isEmpty()) {
            return new JsonMapper().fromJson(oldValue, clazz);
        }

        try {
            // The scan decodes the first value that parses as a JSON object and is accepted by
            // Utils.matchesClass, in the store's map iteration order. A value that starts as a
            // JSON array, such as "[...]", throws JSONException and is skipped. An
            // OutOfMemoryError stops the scan, and the method returns null.
            for (String jsonObject : store.getAll().values()) {
                if (jsonObject == null) {
                    continue;
                }
                try {
                    if (Utils.matchesClass(new org.json.JSONObject(jsonObject), clazz)) {
                        return new JsonMapper().fromJson(jsonObject, clazz);
                    }
                } catch (JSONException ignore) {
                }
            }
        } catch (OutOfMemoryError e) {
        }
        return null;
    }

    public void clear2() {
        // Both stores are emptied, which removes the credentials, the tokens, every cached
        // response and PrefsVersion.
        prefs.edit().clear().apply();
        store.edit().clear().apply();
    }

    public void addPendingResource(String resourceID) {
        // Read, add and write back: an id already in the set leaves it unchanged, so adding "42"
        // twice still stores one entry.
        Set<String> pendingResources = getPendingResources();
        pendingResources.add(resourceID);
        putPendingResources(pendingResources);
    }

    public String getProfile() {
        return readString("profile", "");
    }

    public void setProfile(String profile) {
        putString2("profile", profile);
    }

    public boolean isDownloadWifiOnly() {
        // Defaults to true, so downloads are limited to Wi-Fi until the user turns this off.
        return readBoolean("settings_download_enable_only_wifi", true);
    }

    public void setLastVersionWhatsNew(Float lastVersion) {
        // Uses commit, where the other setters use apply.
        store.edit().putFloat("last_version_whats_new", lastVersion).commit();
    }

    public Float getLastVersionWhatsNew() {
        // Returns 0.0 when no version has been recorded yet.
        return store.getFloat("last_version_whats_new", 0.0F);
    }

    public String getProfileUser() {
        return readString("rs_velvitro_profile_user", "");
    }

    public void setProfileUser(String profileUser) {
        putString2("rs_velvitro_profile_user", profileUser);
    }

    public void setProfileUserPending(Boolean isProfileUserPending) {
        putBoolean2("rs_velvitro_profile_user_is_pending", isProfileUserPending);
    }

    public String getUserName() {
        return readString("userName", "");
    }

    public void setUserName(String userName) {
        putString2("userName", userName);
    }

    public void setUserId(String userId) {
        putString2("userId", userId);
    }

    public String getUserId() {
        return readString("userId", "");
    }

    public void setSessionId(String sessionId) {
        putString2("sessionId", sessionId);
    }

    public String getSessionId() {
        return readString("sessionId", "");
    }

    public void setGuestLogin(boolean value) {
        putBoolean2("login_guest", value);
    }

    public boolean isGuestLogin() {
        return readBoolean("login_guest", false);
    }

    public void saveLastUserId() {
        // Copies the current userId into the last-user key; an empty userId is stored as "" and
        // read back as "".
        putString2("rs_velvitro_last_user_id", getUserId());
    }

    public String getLastUserId() {
        return readString("rs_velvitro_last_user_id", "");
    }

    public void setLastLogin(long timestamp) {
        putLong2("lastLogin", timestamp);
    }

    public void setVendorNameActivatedUser(String vendorNameActivatedUser) {
        putString2("VendorNameActivatedUser_", vendorNameActivatedUser);
    }

    public String getVendorNameActivatedUser() {
        return readString("VendorNameActivatedUser_", "");
    }

    public void setActivationId(String activationId) {
        putString2("rs_velvitro_activation_id", activationId);
    }

    public String getActivationId() {
        return readString("rs_velvitro_activation_id", "");
    }

    public void setActivateUserPassword(String activateUserPassword) {
        putString2("ActivateUserPassword_", activateUserPassword);
    }

    public String getActivateUserPassword() {
        return readString("ActivateUserPassword_", "");
    }

    // Read from the plain shared preferences, not from the encrypted store
    public String[] getActivationData() {
        // Element order is vendor name, password, library id; the library id falls back to the
        // bundled libraryId string resource.
        return new String[]{prefs.getString("VendorNameActivatedUser_", ""), prefs.getString("ActivateUserPassword_", ""),
                prefs.getString("LibraryId", context.getString(R.string.libraryId))};
    }

    public void setSettingPending(boolean value) {
        putBoolean2("setting_pending", value);
    }

    public boolean isSettingPending() {
        return readBoolean("setting_pending", false);
    }

    public boolean isSettingsMode() {
        return readBoolean("settings_mode", false);
    }

    public void setDownloadType(int value) {
        putInt2("settings_download_type", value);
    }

    public int getDownloadType() {
        // The default is found by using the resource integer as an index into
        // DownloadType.values() and taking that constant's value; for example, resource 0 gives
        // the first constant's value.
        return readInt("settings_download_type", DownloadType.values()[context.getResources().getInteger(R.integer.default_download_type)].getValue());
    }

    public String getPendingSettingsLanguage() {
        return readString("pending_settings_language", "");
    }

    public void setPendingSettingsLanguage(String language) {
        putString2("pending_settings_language", language);
    }

    public boolean isShowRecommendations() {
        // Read straight from the store with a false default, without the wrong-type reset that
        // readBoolean does.
        return store.getBoolean("pending_Settings_show_recommendations", false);
    }

    public void setShowRecommendations(boolean value) {
        putBoolean2("pending_Settings_show_recommendations", value);
    }

    public boolean isAutoAcceptHolds() {
        // Uses the same key as getAutoAcceptHoldsSetting, which defaults to true when unset; this
        // getter defaults to false.
        return store.getBoolean("settings_auto_accept_holds", false);
    }

    public void setAutoAcceptHolds(boolean value) {
        store.edit().putBoolean("settings_auto_accept_holds", value).apply();
    }

    public int getDownloadLimitSize() {
        // 0 when no limit has been saved.
        return readInt("settings_download_limit_size", 0);
    }

    public String getLanguageCode() {
        String localeLangCode;
        // The resource value "default" selects the device locale's language; any other value is
        // used as the code itself.
        if (context.getString(R.string.languageDefault).equals("default")) {
            localeLangCode = Locale.getDefault().getLanguage();
        } else {
            localeLangCode = context.getString(R.string.languageDefault);
        }

        // An empty device language falls back to "en". A saved code, when present, still overrides
        // the result.
        if (localeLangCode.isEmpty()) localeLangCode = "en";

        return readString("settings_language_code", localeLangCode);
    }

    public void setLanguageCode(final String languageCode) {
        // Every "va" substring is replaced, so "va" is stored as "es", and a longer code
        // containing "va" changes as well.
        putString2("settings_language_code", languageCode.replace("va", "es"));
    }

    public void setFirstTimeDone() {
        putBoolean2("first_time", false);
    }

    public boolean isFirstTime() {
        // True until setFirstTimeDone writes false.
        return readBoolean("first_time", true);
    }

    public long getOtkTokenExpiredDate() {
        return readLong("rs_otk_token_expired_date", 0L);
    }

    public void setOtkTokenExpiredDate(long timestamp) {
        putLong2("rs_otk_token_expired_date", timestamp);
    }

    public boolean isLibraryConfigEnabled() {
        return getConfigurationResponse().isLibraryConfigEnabled();
    }

    public boolean isSharingEnabled() {
        // The null check guards both calls; getConfigurationResponse is decoded afresh on each
        // call, so each check reads the store twice.
        return (getConfigurationResponse() != null && getConfigurationResponse().isSharingEnabled());
    }

    public boolean isStatisticsEnabled() {
        return (getConfigurationResponse() != null && getConfigurationResponse().isStatisticsEnabled());
    }

    public boolean isRecommendationsEnabled() {
        return (getConfigurationResponse() != null && getConfigurationResponse().isRecommendationsEnabled());
    }

    public boolean isNotificationsEnabled() {
        return (getConfigurationResponse() != null && getConfigurationResponse().isNotificationsEnabled());
    }

    public String getLibraryId() {
        // The bundled id wins whenever the forceLocalLibraryID resource is true. Otherwise the
        // stored ClientLibrary's clientId is used, and the saved LibraryId string only when
        // getClientLibrary returns null.
        if (App.getBooleanResource(R.bool.forceLocalLibraryID)) {
            return context.getString(R.string.libraryId);
        } else {
            return getClientLibrary() == null ? readString("LibraryId", context.getString(R.string.libraryId)) : getClientLibrary().clientId;
        }
    }

    public String getLibraryUrl() {
        // Same rule as getLibraryId, with the bundled libraryUrl resource as the final default.
        return getClientLibrary() == null ? readString("PreferenceLibraryUrl", context.getString(R.string.libraryUrl)) : getClientLibrary().url;
    }

    public String getLogoLicense() {
        return getClientLibrary() == null ? "" : getClientLibrary().logoLicense;
    }

    public String getProfileUrl() {
        // The saved profile URL is returned only while a client library is available; otherwise
        // "".
        return getClientLibrary() != null ? readString("Profile_url", "") : "";
    }

    public void setProfileUrl(String profileUrl) {
        putString2("Profile_url", profileUrl);
    }

    public boolean hasUserCredentials() {
        // True only when both the user id and the activation password are non-empty.
        return !getUserId().isEmpty() && !getActivateUserPassword().isEmpty();
    }

    public boolean hasUserInterests() {
        return readBoolean("rs_velvitro_user_interests", false);
    }

    public void setUserInterestsFlag(boolean value) {
        putBoolean2("rs_velvitro_user_interests", value);
    }

    public void setUserLoggedOnWeb(boolean value) {
        putBoolean2("rs_velvitro_user_is_logged_on_web", value);
    }

    public boolean isProfileUserPending() {
        return readBoolean("rs_velvitro_profile_user_is_pending", false);
    }

    public void setPartnerLibraryId(final String partnerLibraryId) {
        putString2("PartnerLibraryId", partnerLibraryId);
    }

    public String getPartnerLibraryId() {
        return readString("PartnerLibraryId", "");
    }

    public String getPendingDeeplinking() {
        return readString("pending_deeplinking", "");
    }

    public void setPendingDeeplinking(String pendingDeeplinking) {
        putString2("pending_deeplinking", pendingDeeplinking);
    }

    public String getPendingNavigationResource() {
        return readString("rs_velvitro_pending_navigation_resource", "");
    }

    public void setPendingNavigationResource(String resourceID) {
        putString2("rs_velvitro_pending_navigation_resource", resourceID);
    }

    public Set<String> getPendingResources() {
        // A new empty set is returned when nothing has been stored.
        return store.getStringSet("reader_pending_request_resources", new HashSet<>());
    }

    public void setUserInterests(ConfigurationResponse.UserInterests data) {
        writeObject("ConfigurationResponse.UserInterests", data);
    }

    public boolean shouldShowUserInterests() {
        // True only when the configuration has a non-empty interests list, user interests are
        // enabled, and the user-interests flag has not been set yet.
        return getConfigurationResponse().getUserInterests() != null && getConfigurationResponse().getUserInterests().getInterests() != null && !getConfigurationResponse().getUserInterests().getInterests().isEmpty() && (getConfigurationResponse().isUserInterestsEnabled() && !hasUserInterests());
    }

    public boolean isAnnotationsFilterEnabled() {
        return readBoolean("reader_preferences_filter_annotations", true);
    }

    public boolean isBookmarkFilterEnabled() {
        return readBoolean("reader_preferences_filter_bookmark", true);
    }

    public ParamsResponse getParamsResponse() {
        String oldValue = readString("ParamsResponse", "");
        // Stored JSON that contains the text "null" anywhere, for example a field set to null, is
        // not decoded here; the scan in findStoredObject is tried instead.
        if (!oldValue.isEmpty() && !oldValue.contains("null")) {
            final ParamsResponse paramsResponse = new JsonMapper().fromJson(oldValue, ParamsResponse.class);
            return paramsResponse;
        }

        final Object object = findStoredObject(ParamsResponse.class);
        // An empty ParamsResponse is returned when neither lookup finds a value.
        return (object == null) ? new ParamsResponse() : (ParamsResponse) object;
    }

    public void setParamsResponse(ParamsResponse params) {
        writeObject("ParamsResponse", params);
    }

    public void setRunningStatusSortPreference(int type) {
        putInt2("RunningStatusLibraryBooksSortPreference", type);
    }

    public int getRunningStatusSortPreference() {
        // Sorting by SP_READ applies until a preference is saved.
        return readInt("RunningStatusLibraryBooksSortPreference", SortPreference.SP_READ.getValue());
    }

    public ClientLibrary[] getClientLibraries() {
        String oldValue = readString("ClientLibraryList", "");

        if (!oldValue.isEmpty()) {
            return new JsonMapper().fromJson(oldValue, ClientLibrary[].class);
        }

        // Unlike the single-library getter, there is no scan fallback: with nothing stored, an
        // empty array is returned.
        return new ClientLibrary[0];
    }

    public void setClientLibrary(ClientLibrary clientLibrary) {
        writeObject("ClientLibrary", clientLibrary);
    }

    public ClientLibrary getClientLibrary() {
        // Lookup order: the ClientLibrary key, then the scan, then a library built from the saved
        // URL and LibraryId strings.
        String oldValue = readString("ClientLibrary", "");

        if (!oldValue.isEmpty()) {
            return new JsonMapper().fromJson(oldValue, ClientLibrary.class);
        }

        final Object object = findStoredObject(ClientLibrary.class);
        if (object != null) {
            return (ClientLibrary) object;
        }

        // The built fallback is not written back, so every call without a stored library rebuilds
        // it with the single app id shown below.
        ClientLibrary clientLibrary = new ClientLibrary();
        clientLibrary.url = readString("PreferenceLibraryUrl", context.getString(R.string.libraryUrl));
        clientLibrary.clientId = readString("LibraryId", context.getString(R.string.libraryId));
        clientLibrary.appsId = new String[]{"VELVITRO_APP"};
        return clientLibrary;
    }

    public ConfigurationResponse getConfigurationResponse() {
        final String oldValue = readString("ConfigurationResponse", "");
        if (!oldValue.isEmpty()) {
            return new JsonMapper().fromJson(oldValue, ConfigurationResponse.class);
        }

        // The scan searches for a single ConfigurationResponse, matching the cast below.
        // getFooterResponse does the same.
        final Object object = findStoredObject(ConfigurationResponse.class);
        if (object == null) {
            // With nothing found, an empty response is returned in place of null, so the feature
            // checks see its default flags.
            return new ConfigurationResponse();
        }

        return (ConfigurationResponse) object;
    }

    public void setConfigurationResponse(ConfigurationResponse configurationResponse) {
        writeObject("ConfigurationResponse", configurationResponse);
    }

    public FooterResponse getFooterResponse() {
        final String oldValue = readString("FooterResponse", "");
        if (!oldValue.isEmpty()) {
            return new JsonMapper().fromJson(oldValue, FooterResponse.class);
        }

        final Object object = findStoredObject(FooterResponse.class);
        if (object == null) {
            return new FooterResponse();
        }

        return (FooterResponse) object;
    }

    public void setFooterResponse(FooterResponse footerResponse) {
        writeObject("FooterResponse", footerResponse);
    }

    public ConfigurationResponse.AppIntroPageConf getAppIntroPageConf() {
        final String oldValue = readString("ConfigurationResponse.AppIntroPageConf", "");
        if (!oldValue.isEmpty()) {
            return new JsonMapper().fromJson(oldValue, ConfigurationResponse.AppIntroPageConf.class);
        }

        final Object object = findStoredObject(ConfigurationResponse.AppIntroPageConf.class);
        // Unlike the other object getters, this one returns null when nothing is stored;
        // shouldShowAppIntro treats null as no intro having been recorded yet.
        return (object == null) ? null : (ConfigurationResponse.AppIntroPageConf) object;
    }

    public void setAppIntroPageConf(ConfigurationResponse.AppIntroPageConf appIntroConf) {
        writeObject("ConfigurationResponse.AppIntroPageConf", appIntroConf);
    }

    public boolean isRecommendedTutorialHidden() {
        // Negated: the key defaults to visible (true), so the tutorial counts as hidden only after
        // hideRecommendedTutorial.
        return !readBoolean("recommended_view_tutorial_visible", true);
    }

    public void setAutoAcceptHoldsSetting(boolean value) {
        putBoolean2("settings_auto_accept_holds", value);
    }

    public void hideRecommendedTutorial() {
        putBoolean2("recommended_view_tutorial_visible", false);
    }

    public void hideMsgFilter() {
        putBoolean2("show_msg_filter", false);
    }

    public boolean shouldShowMsgFilter() {
        return readBoolean("show_msg_filter", true);
    }

    public boolean getAutoAcceptHoldsSetting() {
        // Defaults to true, while isAutoAcceptHolds on the same key defaults to false; both
        // setters for holds write this same key.
        return store.getBoolean("settings_auto_accept_holds", true);
    }

    public boolean isScreenPowerOn() {
        return store.getBoolean("settings_screen_power_on", true);
    }

    public void setScreenPowerOn(boolean value) {
        putBoolean2("settings_screen_power_on", value);
    }

    public FilterItem[] getCurrentFilters() {
        // An empty array is returned when no filters are saved.
        final String currentFilters = readString("CurrentFilterList", "");
        if (!currentFilters.isEmpty()) {
            return new JsonMapper().fromJson(currentFilters, FilterItem[].class);
        }
        return new FilterItem[0];
    }

    public void setCurrentFilters(List<FilterItem> currentFilters) {
        writeObject("CurrentFilterList", currentFilters);
    }

    public String getOtkToken() {
        ClientLibrary clientLibrary = getClientLibrary();
        // Tokens are kept per library: a clientId "abc" gives the key "rs_otk_token_abc", and a
        // null library gives "rs_otk_token_". Changing the stored ClientLibrary therefore changes
        // which token is read and written.
        return readString("rs_otk_token".concat("_").concat(clientLibrary == null ? "" : clientLibrary.clientId), "");
    }

    public void setOtkToken(final String token) {
        ClientLibrary clientLibrary = getClientLibrary();
        putString2("rs_otk_token".concat("_").concat(clientLibrary == null ? "" : clientLibrary.clientId), token);
    }

    public String getIdToken() {
        return readString("idToken", "");
    }

    public void setIdToken(final String idToken) {
        // A null id token is ignored, so the previously saved one stays.
        if (idToken != null) {
            putString2("idToken", idToken);
        }
    }

    public String buildResourceUrl(String id, String resourceId) {
        // With friendly URLs enabled, the link is the library URL plus "/info/" and the
        // Utils.toUrlSlug of id joined to resourceId with a hyphen. For example, resourceId 42
        // ends the link with "-42". Otherwise the opac query form with only resourceId is used.
        if (getConfigurationResponse().isFriendlyUrlEnabled()) {
            String bookUrl = Utils.toUrlSlug(id).concat("-" + resourceId);
            return getLibraryUrl() + "/info/" + bookUrl;
        }
        return String.format(getLibraryUrl() + "/opac?id=%s", resourceId);
    }

    public String buildOpacUrl() {
        // The locale parameter comes from getLanguageCode, so a saved language code takes effect
        // here too.
        return String.format(getLibraryUrl() + "/opac/?locale=%s&client=app#1", this.getLanguageCode());
    }

    public boolean shouldShowTermsAndConditions() {
        // Shown only when the checkbox is not hidden by resources, the teaser URL resource is
        // empty, and the saved flag is still at its default true.
        return (!App.getBooleanResource(R.bool.hiddenCheckboxTermsAndConditions) && App.getStringResource(R.string.teaserURL).isEmpty() && readBoolean("rs_key_login_view_show_terms_and_conditions", true));
    }

    public void setShowTermsAndConditions(boolean value) {
        putBoolean2("rs_key_login_view_show_terms_and_conditions", value);
    }

    public void saveRefreshToken(RefreshToken result) {
        if (result != null) {
            boolean isTokenExpired = result.isExpired();
            if (!isTokenExpired) {
                // Only a token that has not expired is reported as valid.
                TokenTracker.trackValidToken(result);
            }
        }

        // Must run before writeObject below, because getRefreshToken still returns the old stored
        // token at this point.
        TokenTracker.trackPreviousToken(getRefreshToken());
        TokenTracker.trackOperation(result, "storeRefreshToken");

        writeObject("RefreshToken", result);

        // The id token is copied only when it is non-empty, so a refresh without one keeps the
        // previous id token.
        if (result != null && result.getIdToken() != null && !result.getIdToken().isEmpty()) {
            setIdToken(result.getIdToken());
        }
        // The expiry is an absolute time in milliseconds: expiresIn 3600 seconds gives now plus
        // 3,600,000 ms; a null result stores -1.
        setRefreshTokenExpiredDate(result == null ? -1L : System.currentTimeMillis() + (result.getExpiresIn() * 1000));
    }

    public RefreshToken getRefreshToken() {
        final String refreshTokenString = readString("RefreshToken", "");

        RefreshToken result = null;
        if (!refreshTokenString.isEmpty()) {
            result = new JsonMapper().fromJson(refreshTokenString, RefreshToken.class);
        }

        if (result == null) {
            //backward compatibility
            final Object object = findStoredObject(RefreshToken.class);
            result = (RefreshToken) object;
        }

        // A missing token or a negative expiresIn falls through to the legacy access and token
        // pair. The pair is used only when both strings are non-empty; otherwise the method
        // returns null.
        if (result == null || result.getExpiresIn() < 0) {
            String oauthAccessToken = readString("OAUTHAccessToken", "");
            String oauthToken = readString("OAUTHToken", "");

            if (!oauthAccessToken.isEmpty() && !oauthToken.isEmpty()) {
                result = new RefreshToken();
                result.setAccessToken(oauthAccessToken);
                result.setToken(oauthToken);
            } else {
                return null;
            }
        }

        return result;
    }

    public boolean requiresSpecialToken() {
        // True when no refresh token is available, or when the specialToken resource is false.
        return getRefreshToken() == null || !App.getBooleanResource(R.bool.specialToken);
    }

    public void setCookieExpiredDate(long timestamp) {
        putLong2("cookie_expired_date", timestamp);
    }

    private void setRefreshTokenExpiredDate(long timestamp) {
        // The expiry is reported to TokenTracker before it is stored.
        TokenTracker.trackExpirationDate(timestamp);
        putLong2("refresh_token_expired_date", timestamp);
    }

    public void setFirebaseToken(String token) {
        putString2("FirebaseAppToken", token);
    }

    public String getFirebaseToken(){
        String oldToken =  readString("FirebaseAppToken", "");
        // A saved token is preferred. Otherwise the Firebase instance ID's current token is
        // returned, or "" when it is null, and it is not saved back.
        return oldToken.isEmpty() ?
                FirebaseInstanceId.getInstance().getToken() != null ? FirebaseInstanceId.getInstance().getToken() : "" : oldToken;
    }

    public void setQuanerelSessionCookie(final String reference, String sessionCookie) {
        // One cookie is kept per reference under the key prefix plus the reference string.
        putString2("QuanerelSessionCookie_" + reference, sessionCookie);
    }

    public String getQuanerelSessionCookie(final String reference) {
        return readString("QuanerelSessionCookie_" + reference, "");
    }

    public void setQuanerelApiKey(String value) {
        putString2("QuanerelApiKey", value);
    }

    public boolean shouldShowAppIntro() {
        ConfigurationResponse configuration = getConfigurationResponse();
        // Returns false when no configuration or no intro configuration is present.
        if (configuration == null || getConfigurationResponse().getAppIntroPageConf() == null) {
            return false;
        }

        // Once the app flag is set, every later call returns false at this check while the flag
        // stays set.
        if (App.isAppIntroShown()) {
            return false;
        }

        // An intro that is not forced and equals the stored one is shown only when none was stored yet
        if (!getConfigurationResponse().getAppIntroPageConf().isAlwaysShown()
                && (getAppIntroPageConf() == null || getAppIntroPageConf().isSameAs(getConfigurationResponse().getAppIntroPageConf()))) {
            // This branch never sets the app flag. A stored intro that differs from the new one,
            // or one marked always shown, falls through and returns true.
            return getAppIntroPageConf() == null && getConfigurationResponse().getAppIntroPageConf().isShownOnFirstLaunch();
        }
        // The flag is set only on the path that returns true. This method never saves the intro
        // configuration; setAppIntroPageConf does that.
        App.setAppIntroShown(true);
        return true;
    }

    public void setPatronsResponse(PatronsResponse patronsResponse) {
        writeObject("PatronsResponse", patronsResponse);
    }

    public void setPatronsResponseTutors(List<Tutor> tutors) {
        writeObject("PatronsResponseTutors", tutors);
    }

    public PatronsResponse getPatronsResponse() {
        final String object = readString("PatronsResponse", "");
        if (!object.isEmpty()) {
            return new JsonMapper().fromJson(object, PatronsResponse.class);
        }

        final Object object2 = findStoredObject(PatronsResponse.class);
        // An empty PatronsResponse is returned when neither lookup finds a value.
        return (object2 == null) ? new PatronsResponse() : (PatronsResponse) object2;
    }

    public Tutor[] getPatronsResponseTutors() {
        final String object = readString("PatronsResponseTutors", "");
        if (!object.isEmpty()) {
            return new JsonMapper().fromJson(object, Tutor[].class);
        }

        final Object object2 = findStoredObject(Tutor[].class);
        // An empty array is returned when nothing is found.
        return (object2 == null) ? new Tutor[0] : (Tutor[]) object2;
    }

    public LoginResponse getLoginResponse() {
        // No scan fallback: null is returned when nothing has been stored under the LoginResponse
        // key.
        final String CDL = readString("LoginResponse", "");
        if (!CDL.isEmpty()) {
            return new JsonMapper().fromJson(CDL, LoginResponse.class);
        }
        return null;
    }

    public void setSearchFilterResponse(List<SearchFilterResponse> searchFilterResponses) {
        writeObject("SearchFilterResponse", searchFilterResponses);
    }

    public SearchFilterResponse[] getSearchFilterResponse() {
        final String object = readString("SearchFilterResponse", "");
        if (!object.isEmpty()) {
            return new JsonMapper().fromJson(object, SearchFilterResponse[].class);
        }

        final Object object2 = findStoredObject(SearchFilterResponse[].class);
        // An empty array is returned when nothing is found.
        return (object2 == null) ? new SearchFilterResponse[0] : (SearchFilterResponse[]) object2;
    }
}
