package remote

/** The server side of the app's data (implemented by datasource.RetrofitDataSource). */
interface DataSource {
    /** url: the user's identifier (e-mail or card) for the password-reset form. */
    suspend fun sendRecoverPassword(url: String)
    suspend fun setLocale(locale: String)
    suspend fun sendShowRecommendations(show: Boolean)
    suspend fun postNotificationRead(ids: List<String>): Boolean
}
