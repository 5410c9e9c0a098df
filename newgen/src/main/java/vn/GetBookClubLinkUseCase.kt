/*
 * Picks one of two sources for a book club address, keyed by the stored patron id, once per
 * collection.
 */
package vn

import app.prefs.HandlePreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import network.RetrofitDb
import remote.DataSource

/**
 * The signed address of a page of the book club for the signed-in patron: its start page, or the
 * [section] named (through the book club service); a section answer without a body gives "".
 */
class GetBookClubLinkUseCase(
    private val dataSource: DataSource,
    private val retrofitDb: RetrofitDb,
    private val preferences: HandlePreferences,
) {
    operator fun invoke(section: String? = null): Flow<String> = flow {
        val patronId = preferences.patronId()
        if (section == null) {
            // With no section given, the data source builds the address.
            emit(dataSource.getBookClubUrl(patronId))
        } else {
            // The section call answers with a raw body, which is read here as text.
            emit(retrofitDb.bookClubService().getSectionUrl(section, patronId).body()?.string() ?: "")
        }
    }
}
