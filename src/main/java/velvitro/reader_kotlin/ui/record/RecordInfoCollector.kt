/*
 * Applies a loaded record and its optional configuration to the view model in a fixed order: plain
 * model fields first, then the physical-info and detail UI states, a free-download check, the
 * loading flag, image credentials, and finally the menu and button states. Later steps read fields
 * set earlier, such as record, so the assignments must stay at the top. Each UI state is updated
 * with copy, so any field not named here keeps its previous value.
 */
package velvitro.reader_kotlin.ui.record

import bl.RecordInfo
import bl.RecordInfoFormat
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import mp.DateUtils
import pk.Configuration
import timber.log.Timber

class RecordInfoCollector(private val model: RecordDetailViewModel, private val recordId: String) :
    FlowCollector<Pair<RecordInfo, Configuration?>> {
    override suspend fun emit(value: Pair<RecordInfo, Configuration?>) {

        // These plain fields are set before any state update because calls below, such as
        // loadUpdatableInfo and the record!! reads, run after them.
        model.recordInfo = value.first
        model.configuration = value.second
        model.record = value.first.record
        model.isbn = value.first.record.isbn
        // This is the latest issue date, or null when the record lists none.
        model.issueDate = value.first.record.issueDates.maxOrNull()

        Timber.d("RecordViewModel oncreateView ${model.isbn}")
        // A pending updatable-info load is started here, after the record fields above are
        // assigned.
        if (model.pendingUpdatableResources) {
            model.loadUpdatableInfo()
        }

        // A null configuration or a null themataMap leaves the model's previous themataMap
        // unchanged.
        value.second?.apply {
            themataMap?.let { model.themataMap = it }
        }

        // Actualiza physicalInfoState
        model._physicalInfoState.update { currentState ->
            val allPhotos = value.first.physicalInfo?.photos
                ?.map { it.toPhysicalInfoItem() }
            Timber.d("physical info processed $allPhotos")
            // Only the first five photos are shown. With eight photos, photos holds five,
            // allPhotos holds eight and hasMorePhotos is true.
            val processedList = allPhotos?.take(5) ?: emptyList()

            currentState.copy(
                photos = processedList,
                allPhotos = allPhotos ?: emptyList(),
                hasMorePhotos = (value.first.physicalInfo?.photos?.size ?: 0) > 5,
                fasciclesYearList = model.generateFasciclesYearList(value.first.physicalInfo?.fascicles),
                externalLinkList = value.first.physicalInfo?.externalLink ?: emptyList(),
                isExternalLinkAvailable = value.first.physicalInfo?.externalLink?.isNotEmpty() == true,
                isFasciclesAvailable = value.first.physicalInfo?.fascicles?.isNotEmpty() == true
            )
        }

        // Actualiza recordDetailState
        model._recordDetailState.update { currentState ->
            currentState.copy(
                isbn = value.first.record.isbn,
                recordId = recordId,
                description = value.first.record.description,
                edition = value.first.record.edition,
                extrasList = value.first.record.extras,
                title = value.first.record.title,
                recommendation = value.first.recommendations,
                recommendationTag = value.first.recommendations.isNotEmpty(),
                extras = value.first.extras,
                info = value.first.info,
                agencies = value.first.agencies,
                miniCarouselInfo = model.generateBookInfoFormat(value.first.record),
                records = value.first.records,
                imageCredentials = value.first.imageCredentials,
                isbnKey = value.first.isbnInfo.key,
                hasReleaseDate = value.first.record.sagas.isNotEmpty(),
                sagaNumberList = value.first.record.sagas.map { it.number },
                showEditorialReview = value.first.record.edition.isNotEmpty() && value.first.format != RecordInfoFormat.PERIODICAL,
                dateReview = if (value.first.record.issueDates.isNotEmpty()) {
                    // The non-null assertion is covered by the isNotEmpty check, so the latest
                    // issue date is formatted.
                    DateUtils.setIssueDateFormatShort(value.first.record.issueDates.maxOrNull()!!)
                } else "",
                issueDate = value.first.record.issueDates,
                showIssueDate = value.first.record.issueDates
                    .isNotEmpty() && (
                        value.first.format == RecordInfoFormat.PERIODICAL ||
                                value.first.format == RecordInfoFormat.DIARY
                        ),
                showabilityBooksInfo = value.first.record.hasVersions && value.first.record
                    .versionsInfo?.versions?.isNotEmpty() == true,
                detailVersions = value.first.record.versionsInfo?.versions ?: emptyList(),
                zlibVersion = value.first.record.versionsInfo?.count ?: 0,
                isDownloading = false,
                isHighLight = model.record!!.description,
                downloadButtonText = model.generateDownloadButtonText(value.first.record),
                isDownloaded = false,
                cocaId = value.first.record.isCoca,
                listEmptyDescription = model.allowEmptyAccessibilityMetadata(),
            )
        }

        // Runs the download check only for a free record that has a download URL.
        value.first.record.isFree.takeIf { it && value.first.record.downloadInfo.url.isNotEmpty() }?.let {
            // record was assigned from this same value at the top of emit, so the assertion holds
            // here.
            model.checkIfFreeRecordIsDownloaded(model.record!!)
        }
        // Record loading ends here, before image credentials are collected.
        model._isLoadingRecordInfo.value = false

        // collect suspends until the credentials flow completes, so the menu and button updates
        // below wait for it.
        model.getImageCredentialsUseCase.invoke()
            .collect(ImagesCollector(model, value.first))

        model._menuState.update { currentState ->
            currentState.copy(
                isShowShare = value.second?.shareEnabled ?: false,
                isShowReport = value.second?.reportEnabled ?: false,
                isFavorite = value.first.isFavorite
            )
        }
        // Main buttons hide when the record has neither versions nor resources, or when its
        // versions list is present but empty. For example, hasVersions true with an empty list
        // still hides them.
        model._buttonsState.update { currentState ->
            currentState.copy(
                isHideMainButtons = !(value.first.record.hasVersions || value.first.resources.isNotEmpty()) ||
                        value.first.record.versionsInfo?.versions?.isEmpty() == true,
                mainButtonsState = model.generateMainButtonState(
                    configuration = value.second,
                    recordInfo = value.first
                ),
                isShowPreviewButton = value.first.hasPreview,
                isHideAllButtons = value.first.physicalInfo != null || value.first.resources.isNotEmpty(),
            )
        }
    }

}
