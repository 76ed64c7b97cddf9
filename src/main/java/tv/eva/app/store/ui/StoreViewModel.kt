/*
 * Holds the store's UI state in one MutableStateFlow, exposed read-only as state. Each user action
 * becomes a copy of that state plus work launched in viewModelScope, with blocking calls moved to
 * Dispatchers.IO. The update-all queue is stored in StoreUpdateQueueStore and walked by a single
 * runner job while a foreground context is known. Queue commands cancel that runner before they
 * change the queue. Each item's outcome is read from the terminal event of its telemetry install
 * attempt.
 */
package tv.eva.app.store.ui

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.eva.app.EvaStorageCleanup
import tv.eva.app.store.api.StoreApi
import tv.eva.app.store.api.StoreApiException
import tv.eva.app.store.download.StoreDownloadManager
import tv.eva.app.store.install.StoreApkValidator
import tv.eva.app.store.install.StoreInstallResult
import tv.eva.app.store.install.StoreInstaller
import tv.eva.app.store.install.StoreRatingPolicy
import tv.eva.app.store.installed.InstalledAppsRepository
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.model.StoreAppAction
import tv.eva.app.store.model.StoreDownloadPhase
import tv.eva.app.store.model.StoreDownloadState
import tv.eva.app.store.model.StoreSortMode
import tv.eva.app.store.model.StoreStatsDto
import tv.eva.app.store.repository.StoreIdeasRepository
import tv.eva.app.store.repository.StorePreferences
import tv.eva.app.store.repository.StoreRepository
import tv.eva.app.store.telemetry.StoreTelemetry
import tv.eva.app.store.updates.StoreUpdateBatch
import tv.eva.app.store.updates.StoreUpdateBatchState
import tv.eva.app.store.updates.StoreUpdateItemStatus
import tv.eva.app.store.updates.StoreUpdateQueueItem
import tv.eva.app.store.updates.StoreUpdateQueueStore
// The public dismissCompletedUpdates below shadows the extension of the same name.
import tv.eva.app.store.ui.dismissCompletedUpdates as dismissStoredUpdates

/**
 * Only the application context is kept as a property; the constructor's context is not stored.
 */
class StoreViewModel(context: Context) : ViewModel() {
    internal val appContext: Context = context.applicationContext
    internal val preferences = StorePreferences(appContext)
    /**
     * The first state is built from saved preferences, so category, sort mode, toggles and
     * favourites show their stored values before any catalog arrives.
     */
    internal val _state = MutableStateFlow(
        StoreUiState(
            selectedCategory = preferences.selectedCategoryId,
            sortMode = preferences.sortMode,
            globalNotificationsEnabled = preferences.globalNotificationsEnabled,
            automaticChecksEnabled = preferences.automaticChecksEnabled,
            interfaceSoundsEnabled = preferences.interfaceSoundsEnabled,
            favoritePackages = preferences.favoritePackageNames(),
        ),
    )
    val state: StateFlow<StoreUiState> = _state.asStateFlow()
    internal val repository = StoreRepository(appContext)
    internal val downloadManager = StoreDownloadManager(appContext)
    internal val installedRepository = InstalledAppsRepository(appContext)
    internal val ideaRepository = StoreIdeasRepository(appContext)
    /**
     * Serialises draft saves, so two writes of the idea text never run at once.
     */
    internal val ideaDraftMutex = Mutex()
    internal val engagementApi = StoreApi()
    internal val installationId = StoreTelemetry.installationId(appContext)
    internal val bulkStore = StoreUpdateQueueStore(appContext)
    /**
     * Raised by each load and handed to its task and to installed-state refreshes; the first load
     * gets 1.
     */
    internal var catalogGeneration = 0
    internal var catalogStats: StoreStatsDto? = null
    // True while a queue command runs; bulkAction clears it and kicks the queue.
    internal var bulkCommand = false
    // The screen's context while it is in the foreground; the queue moves on only then.
    private var bulkContext: Context? = null
    private var bulkJob: Job? = null
    /**
     * Set when a kick arrives while the runner works; the runner's loop reads it to make one more
     * pass.
     */
    private var bulkKickAgain = false
    /**
     * The single-install coroutine; while it is active, further installOrUpdate calls are ignored.
     */
    private var installJob: Job? = null

    init {
        // A forced load shows the cache first and then asks the server.
        load(force = true)
        // The stored queue is read before the terminal-event collection starts, because collect
        // suspends this coroutine until the flow completes.
        viewModelScope.launch {
            bulkAction {
                val batch = withContext(Dispatchers.IO) { currentBulkUpdates() }
                // bulkQueueLoading is cleared here, once the stored queue has been read.
                _state.update { it.copy(bulkQueue = batch, bulkQueueLoading = false) }
            }
            StoreTelemetry.terminalChanges.collect(BulkKickCollector(this@StoreViewModel))
        }
    }

    fun load(force: Boolean = false) {
        // Pre-increment: the first load takes 1, and each later load takes a higher number than
        // any before it.
        val generation = ++catalogGeneration
        // loading is set only when no apps are shown yet. A refresh over a visible catalog keeps
        // it on screen with refreshing set instead.
        _state.update { it.copy(loading = it.apps.isEmpty(), refreshing = true, error = "") }
        viewModelScope.launch {
            // The start time is taken when the coroutine starts. elapsedRealtime is monotonic, so
            // it is unaffected by wall-clock changes.
            CatalogLoadTask(force, this@StoreViewModel, SystemClock.elapsedRealtime(), generation, Ref.BooleanRef())()
        }
    }

    internal suspend fun recordTelemetry(
        event: String,
        route: String? = null,
        loadDurationMillis: Long? = null,
        throwable: Throwable? = null,
    ) {
        // Forwards to StoreTelemetry.record, passing route as stage and loadDurationMillis as
        // durationMs.
        StoreTelemetry.record(appContext, event, error = throwable, stage = route, durationMs = loadDurationMillis)
    }

    internal suspend fun syncFavorites() {
        val favorites = _state.value.favoritePackages
        // Only favourites found in the current catalog are sent, by app id; a favourite package
        // missing from the catalog is left out.
        val ids = _state.value.apps.filter { it.packageName in favorites }.map { it.id }
        // java.util.concurrent.CancellationException is the class coroutine cancellation uses on
        // the JVM, so cancellation passes through while other failures are swallowed.
        try {
            withContext(Dispatchers.IO) { engagementApi.syncFavorites(installationId, ids) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // The next catalog load or favourite change sends the whole set again.
        }
    }

    /**
     * Reloads the open card: the full card, engagement, rating eligibility and a paused or ready
     * download. Blocking calls, so it runs on Dispatchers.IO.
     */
    internal suspend fun refreshDetails() {
        val app = _state.value.selectedApp ?: return
        // If the full card fails, the list entry stands in, so engagement, eligibility and
        // download restore still run.
        val card = try {
            DetailedAppTask(this, app.id)()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            app
        }
        // The three lookups run one after another; a null engagement leaves counts and rating as
        // they are.
        val engagement = EngagementTask(this, app.id)()
        val eligibility = RefreshRatingAccessEligibility(this, card)()
        val restored = RestoredDownloadStateTask(this, card)()
        _state.update { current ->
            if (current.selectedAppId != app.id) return@update current
            // restored replaces the download state only when nothing is in progress. For example,
            // with app A in a phase other than IDLE, READY or ERROR and card B opened, B's
            // restored state is dropped and A's progress stays.
            val updated = current.copy(
                apps = current.apps.map { if (it.id == card.id) card else it },
                ratingAllowed = eligibility.allowed,
                ratingEligibilityMessage = eligibility.message,
                // A running download of any app keeps its progress.
                downloadState = if (
                    restored != null &&
                    current.downloadState.phase in setOf(StoreDownloadPhase.IDLE, StoreDownloadPhase.READY, StoreDownloadPhase.ERROR)
                ) restored else current.downloadState,
            )
            // Engagement counts are applied last, over the updated card list.
            engagement?.let { updated.withEngagement(app.id, it) } ?: updated
        }
    }

    fun selectApp(appId: Long?) {
        _state.update {
            // Per-card rating and message fields are reset at once, so the previous card's values
            // never show on the new one. A null id closes the card without a refresh.
            it.copy(selectedAppId = appId, myRating = 0, ratingAllowed = false, ratingEligibilityMessage = "", engagementMessage = "")
        }
        if (appId != null) viewModelScope.launch(Dispatchers.IO) { refreshDetails() }
    }

    fun installOrUpdate(context: Context, app: StoreApp) {
        // One install at a time: a call while installJob is active is dropped, not queued.
        if (installJob?.isActive == true) return
        installJob = viewModelScope.launch {
            // Permission flags from a previous attempt are cleared before the new one starts.
            _state.update { it.copy(installPermissionRequired = false, storagePermissionRequired = false) }
            try {
                val attemptId = Ref.ObjectRef<String>()
                // An attempt already active for this app is reused, so a repeated tap continues
                // the same telemetry attempt instead of starting a second one.
                attemptId.element = StoreTelemetry.findActiveAttempt(appContext, app)
                    ?: StoreTelemetry.beginInstallAttempt(appContext, app)!!
                // requireResult is false here, whereas the queue passes true. Permission results
                // set flags for the screen to show.
                when (downloadAndInstall(context, app, attemptId, requireResult = false)) {
                    StoreInstallResult.InstallerOpened -> Unit
                    StoreInstallResult.UnknownSourcesPermissionRequired ->
                        _state.update { it.copy(installPermissionRequired = true) }
                    StoreInstallResult.StoragePermissionRequired ->
                        _state.update { it.copy(storagePermissionRequired = true) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any failure ends as an ERROR download state for this app, with the exception's
                // message or a fallback text.
                _state.update {
                    it.copy(
                        downloadState = StoreDownloadState(
                            phase = StoreDownloadPhase.ERROR,
                            appId = app.id,
                            message = error.message ?: "Не удалось установить приложение",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Download, validation and hand-off of one attempt. A failure ends the attempt with its
     * terminal event and is rethrown.
     */
    private suspend fun downloadAndInstall(
        context: Context,
        app: StoreApp,
        attemptId: Ref.ObjectRef<String>,
        requireResult: Boolean,
        onVerifying: suspend () -> Unit = {},
    ): StoreInstallResult {
        // event names the stage reached so far, so the catch records where the attempt failed. A
        // validator exception yields apk_validation_failed; a failure opening the installer yields
        // installer_open_failed.
        var event = "download_failed"
        try {
            val file = downloadFile(app, attemptId)
            event = "apk_validation_failed"
            onVerifying()
            withContext(Dispatchers.IO) { StoreApkValidator.validate(appContext, file, app) }
            event = "installer_open_failed"
            // A returned result leaves the attempt open; only thrown failures finish it here.
            return StoreInstaller().install(context, file, attemptId.element, requireResult)
        } catch (error: Exception) {
            // Cancellation while downloading is recorded as download_cancelled; cancellation in a
            // later stage keeps that stage's event.
            if (error is CancellationException && event == "download_failed") event = "download_cancelled"
            // NonCancellable lets the terminal record be written even while the coroutine is being
            // cancelled.
            withContext(NonCancellable) {
                StoreTelemetry.finishAttempt(appContext, attemptId.element, event, error.message, error)
            }
            throw error
        }
    }

    fun openApp(context: Context, app: StoreApp) {
        val packageManager = context.packageManager
        // The leanback launcher intent comes first and the ordinary launcher second; with neither,
        // the call does nothing.
        val launch = packageManager.getLeanbackLaunchIntentForPackage(app.packageName)
            ?: packageManager.getLaunchIntentForPackage(app.packageName)
            ?: return
        context.startActivity(launch)
    }

    fun openInstallPermissionSettings(context: Context) {
        StoreInstaller().openUnknownSourcesSettings(context)
    }

    fun toggleFavorite(app: StoreApp) {
        // Flips membership based on the current state, then rereads the whole set from preferences
        // so state matches what was stored.
        preferences.setFavorite(app.packageName, app.packageName !in _state.value.favoritePackages)
        _state.update { it.copy(favoritePackages = preferences.favoritePackageNames()) }
        viewModelScope.launch { syncFavorites() }
    }

    fun toggleAppNotifications(app: StoreApp) {
        // The current value comes from preferences, not from state, and the new one is merged into
        // the state map by package name.
        val enabled = !preferences.appNotificationsEnabled(app.packageName)
        preferences.setAppNotificationsEnabled(app.packageName, enabled)
        _state.update { it.copy(appNotificationPrefs = it.appNotificationPrefs + (app.packageName to enabled)) }
    }

    fun rate(app: StoreApp, rating: Int) {
        // A second rating while one is being saved is ignored.
        if (_state.value.ratingSaving) return
        _state.update { it.copy(ratingSaving = true, engagementMessage = "") }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Eligibility is checked again before sending. A refusal stores its message and
                // turns rating off for this card.
                val eligibility = RateAppEligibility(this@StoreViewModel, app, requireExactArtifact = false)()
                val installation = eligibility.installation
                if (!eligibility.allowed || installation == null) {
                    _state.update {
                        it.copy(ratingSaving = false, ratingAllowed = false, ratingEligibilityMessage = eligibility.message)
                    }
                    return@launch
                }
                val engagement = RateAppResponse(this@StoreViewModel, app, rating, installation)()
                _state.update {
                    // The server's rating wins over the sent value when the response has one;
                    // engagement counts are applied to the card first.
                    it.withEngagement(app.id, engagement).copy(myRating = engagement.optInt("rating", rating), ratingSaving = false, engagementMessage = "Спасибо за оценку")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only the rating_requires_installation code gets the policy's message; every
                // other failure gets the generic text.
                val message = if (error is StoreApiException && error.errorCode == "rating_requires_installation") {
                    StoreRatingPolicy.USER_MESSAGE
                } else {
                    "Не удалось сохранить оценку"
                }
                _state.update { it.copy(ratingSaving = false, engagementMessage = message) }
            }
        }
    }

    // The engagement object carries this installation's rating and the card's counts.
    private fun StoreUiState.withEngagement(appId: Long, engagement: JSONObject): StoreUiState = copy(
        myRating = engagement.optInt("rating", myRating),
        apps = apps.map { app ->
            if (app.id != appId) app else app.copy(
                downloads = engagement.optLong("downloads", app.downloads),
                favoritesCount = engagement.optLong("favorites_count", app.favoritesCount),
                ratingAverage = engagement.optDouble("rating_average", app.ratingAverage),
                ratingCount = engagement.optLong("rating_count", app.ratingCount),
            )
        },
    )

    fun setIdeaVisible(visible: Boolean) {
        _state.update { it.copy(ideaVisible = visible) }
        // Closing only hides the form; the saved draft is left alone.
        if (!visible) return
        viewModelScope.launch {
            // The saved draft and its next allowed time replace whatever idea state was shown.
            val draft = withContext(Dispatchers.IO) { readDraft() }
            _state.update { it.copy(idea = StoreIdeaUiState(text = draft.text, nextAllowedAt = draft.nextAllowedAtMs)) }
        }
    }

    fun updateIdeaText(text: String) {
        _state.update { it.copy(idea = it.idea.copy(text = text, message = "")) }
        // Started undispatched on the main thread, so the saves take the lock in typing order.
        viewModelScope.launch {
            // Each save holds the mutex for the whole IO write, so saves never overlap.
            ideaDraftMutex.withLock { withContext(Dispatchers.IO) { ideaRepository.save(text) } }
        }
    }

    fun submitIdea() {
        val idea = _state.value.idea
        // Dropped while a send runs or when the text fails StoreIdeaPolicy.
        if (idea.sending || !StoreIdeaPolicy.canSubmit(idea.text)) return
        // sending is set before the launch, so a second submit in between is rejected by the check
        // above.
        _state.update { it.copy(idea = idea.copy(sending = true, message = "")) }
        viewModelScope.launch {
            try {
                val draft = withContext(Dispatchers.IO) { SubmitIdeaResult(this@StoreViewModel, idea)() }
                // On success, the returned draft replaces the idea state together with the
                // thank-you message and the next allowed time.
                _state.update {
                    it.copy(idea = StoreIdeaUiState(text = draft.text, message = "Спасибо! Предложение отправлено.", nextAllowedAt = draft.nextAllowedAtMs))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // For API errors, the cooldown is saved before the state changes.
                if (error is StoreApiException) withContext(Dispatchers.IO) { SubmitIdeaCooldown(this@StoreViewModel, error)() }
                // A non-API error contributes 0, so maxOf keeps the earlier cooldown. With 5000
                // stored and 3000 reported, 5000 stays.
                val nextAllowedAt = (error as? StoreApiException)?.nextAllowedAtMs ?: 0L
                _state.update {
                    it.copy(
                        idea = it.idea.copy(
                            sending = false,
                            message = "Не удалось отправить предложение",
                            nextAllowedAt = maxOf(it.idea.nextAllowedAt, nextAllowedAt),
                        ),
                    )
                }
            }
        }
    }

    fun setGlobalNotifications(enabled: Boolean) {
        // Each of these setters writes the preference first, then mirrors it into state.
        preferences.globalNotificationsEnabled = enabled
        _state.update { it.copy(globalNotificationsEnabled = enabled) }
    }

    fun setAutomaticChecks(enabled: Boolean) {
        preferences.automaticChecksEnabled = enabled
        _state.update { it.copy(automaticChecksEnabled = enabled) }
    }

    fun setInterfaceSounds(enabled: Boolean) {
        preferences.interfaceSoundsEnabled = enabled
        // StoreInteractionSound.enabled is also set, outside the state flow.
        StoreInteractionSound.enabled = enabled
        _state.update { it.copy(interfaceSoundsEnabled = enabled) }
    }

    fun setSortMode(mode: StoreSortMode) {
        preferences.sortMode = mode
        _state.update { it.copy(sortMode = mode) }
    }

    fun selectCategory(id: String) {
        preferences.selectedCategoryId = id
        _state.update { it.copy(selectedCategory = id) }
    }

    /**
     * The query and the updates filter live only in state and are not saved to preferences.
     */
    fun setSearchQuery(query: String) = _state.update { it.copy(searchQuery = query) }

    fun setUpdatesOnly(enabled: Boolean) = _state.update { it.copy(updatesOnly = enabled) }

    fun setSortMenuVisible(visible: Boolean) = _state.update { it.copy(sortMenuVisible = visible) }

    fun setSettingsVisible(visible: Boolean) = _state.update { it.copy(settingsVisible = visible) }

    fun setDeveloperInfoVisible(visible: Boolean) = _state.update { it.copy(developerInfoVisible = visible) }

    internal suspend fun cleanupApks(): EvaStorageCleanup.Result {
        val pending = _state.value.downloadState
        // The download state is read before cleanup. The reconciled value is applied only if that
        // state has not changed since, so anything written meanwhile is not overwritten.
        val (result, reconciled) = withContext(Dispatchers.IO) { cleanupAndReconcile(pending) }
        _state.update { if (reconciled != null && it.downloadState == pending) it.copy(downloadState = reconciled) else it }
        return result
    }

    /**
     * On return to the screen: installs finished meanwhile are reconciled, installed states and
     * the pending download refreshed, the install message shown and the queue moved on.
     */
    fun onBulkForeground(context: Context, foreground: Boolean) {
        // Kept only while in the foreground. On stop it becomes null, and runBulk returns at its
        // next check.
        bulkContext = context.takeIf { foreground }
        if (!foreground) return
        // Captured before the coroutine, so the message below can still be tied to this app if the
        // download state has lost its app id meanwhile.
        val pendingAppId = _state.value.downloadState.appId
        viewModelScope.launch {
            StoreTelemetry.reconcilePendingInstall(appContext)
            // Installed states are refreshed, with the current generation, after pending installs
            // are reconciled.
            RefreshInstalledStates(catalogGeneration, this@StoreViewModel, _state.value.apps)()
            _state.update { it.copy(downloadState = reconcileReadyState(it) ?: it.downloadState) }
            val message = withContext(Dispatchers.IO) { StoreTelemetry.takeInstallMessage(appContext) }
            if (!message.isNullOrBlank()) _state.update { it.copy(downloadState = it.downloadState.copy(appId = it.downloadState.appId ?: pendingAppId, message = message)) }
            // The queue is kicked last, after installed states and the pending install are up to
            // date.
            kickBulk()
        }
    }

    fun startUpdateAll(context: Context) = runBulkCommand {
        // The context is stored for the runner before the queue is built.
        bulkContext = context
        val apps = _state.value.apps
        val states = withContext(Dispatchers.IO) { StartUpdateAllStates(this@StoreViewModel, apps)() }
        // Only apps whose refreshed action is UPDATE enter the queue, indexed from 0 in catalog
        // order. With five apps of which the second and fourth can update, they become items 0 and
        // 1.
        val items = apps.filter { states[it.id]?.action == StoreAppAction.UPDATE }.mapIndexed { index, app ->
            StoreUpdateQueueItem(index, app.id, app.packageName, app.version.code, app.name)
        }
        // With nothing to update, the shown queue stays as it was.
        if (items.isEmpty()) return@runBulkCommand
        val batch = withContext(Dispatchers.IO) { StartUpdateAllBatch(this@StoreViewModel, items)() }
        _state.update { it.copy(bulkQueue = batch) }
    }

    fun pauseUpdateAll() = runBulkCommand {
        // Pausing only changes the stored state; runBulkCommand has already stopped the runner.
        updateBulk { it.copy(state = StoreUpdateBatchState.PAUSED) }
    }

    fun resumeUpdateAll(context: Context) = runBulkCommand {
        bulkContext = context
        // Marks the batch running again; the runner picks it up at its next pass.
        updateBulk { it.copy(state = StoreUpdateBatchState.RUNNING) }
    }

    fun cancelPausedInstall() = runBulkCommand {
        // Only an item waiting for the installer can be cancelled. Otherwise, or when the item has
        // no attempt id, the command ends.
        val item = withContext(Dispatchers.IO) { currentBulkUpdates() }?.currentItem
            ?.takeIf { it.status == StoreUpdateItemStatus.WAITING_INSTALLATION } ?: return@runBulkCommand
        StoreTelemetry.cancelBatchInstallation(appContext, item.attemptId ?: return@runBulkCommand)
        // If the cancellation is not yet recorded as terminal, the item is left as it is.
        settleBulkItem(item)
    }

    /**
     * Closes a completed queue and releases the downloads of apps that are installed now.
     */
    fun dismissCompletedUpdates() = runBulkCommand {
        // The stored queue is dismissed and downloads are cleaned up before the queue is read back
        // for state.
        val batch = withContext(Dispatchers.IO) {
            dismissStoredUpdates()
            cleanupDownloads()
            currentBulkUpdates()
        }
        _state.update { it.copy(bulkQueue = batch) }
    }

    internal fun bulkError(error: Exception) {
        // Queue failures surface as a message; nothing else in state changes.
        _state.update { it.copy(bulkQueueMessage = error.message ?: "Не удалось обновить очередь") }
    }

    // A queue command stops the queue runner first; bulkAction kicks it again when done.
    private fun runBulkCommand(command: suspend () -> Unit) {
        // Checked and set on the calling thread before the launch, so a second command while one
        // runs is dropped.
        if (bulkCommand) return
        bulkCommand = true
        _state.update { it.copy(bulkRunning = true, bulkQueueMessage = "") }
        viewModelScope.launch {
            bulkAction {
                // Waits until the runner has finished cancelling, so the runner and the command
                // never change the queue at the same time.
                bulkJob?.cancelAndJoin()
                command()
            }
        }
    }

    /**
     * Moves the queue on. A kick that comes while the runner works makes it look once more.
     */
    internal fun kickBulk() {
        // No kicks while a command runs.
        if (bulkCommand) return
        // Kicks during a pass merge into one extra pass: three kicks while the runner works lead
        // to one more loop, not three.
        if (bulkJob?.isActive == true) {
            bulkKickAgain = true
            return
        }
        bulkJob = viewModelScope.launch {
            do {
                // Cleared before each pass, so only kicks that arrive during this pass trigger the
                // next one.
                bulkKickAgain = false
                try {
                    runBulk()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Other errors become the queue message; the loop continues only if a kick
                    // came in meanwhile.
                    bulkError(error)
                }
            } while (bulkKickAgain)
        }
    }

    // Works through the running queue item by item until one waits for Android or the user.
    private suspend fun runBulk() {
        while (true) {
            // Read on each round, so leaving the foreground stops the runner before the next item.
            val context = bulkContext ?: return
            val catalog = _state.value
            // Items are matched against the server's catalog, so the queue waits for it.
            if (catalog.loading || catalog.refreshing || catalog.apps.isEmpty()) return
            // The stored queue is reread on every round and shown, so state follows the store.
            val batch = withContext(Dispatchers.IO) { currentBulkUpdates() }
            _state.update { it.copy(bulkQueue = batch) }
            // A paused, completed or missing queue stops the runner.
            if (batch == null || batch.state != StoreUpdateBatchState.RUNNING) return
            val item = batch.currentItem
            // With no current item left, the batch is marked COMPLETED.
            if (item == null) {
                updateBulk { it.copy(state = StoreUpdateBatchState.COMPLETED) }
                return
            }
            // An item already handed to the installer is settled from its attempt instead of being
            // installed again.
            val finished = if (item.status == StoreUpdateItemStatus.WAITING_INSTALLATION) {
                settleBulkItem(item)
            } else {
                installBulkItem(context, item)
            }
            // A non-terminal item stops the runner until the next kick.
            if (!finished) return
        }
    }

    // Returns whether the item reached a terminal status.
    private suspend fun installBulkItem(context: Context, item: StoreUpdateQueueItem): Boolean {
        // The item is matched on id, package and target version. If the catalog's version changed
        // since the queue was built, the item is skipped as unavailable.
        val app = _state.value.apps.firstOrNull {
            it.id == item.appId && it.packageName == item.packageName && it.version.code == item.targetVersion
        } ?: return saveBulkItem(item.copy(status = StoreUpdateItemStatus.SKIPPED, reason = "unavailable"))
        val appState = withContext(Dispatchers.IO) { installedRepository.state(app) }
        // A missing installation counts as version 0; an installation at or above the target is
        // skipped.
        if ((appState.installed?.versionCode ?: 0L) >= item.targetVersion) {
            return saveBulkItem(item.copy(status = StoreUpdateItemStatus.SKIPPED, reason = "already_current"))
        }
        if (appState.action == StoreAppAction.INCOMPATIBLE) {
            return saveBulkItem(item.copy(status = StoreUpdateItemStatus.SKIPPED, reason = "incompatible"))
        }
        val attemptId = Ref.ObjectRef<String>()
        attemptId.element = StoreTelemetry.beginInstallAttempt(appContext, app)!!
        val started = item.copy(attemptId = attemptId.element)
        // DOWNLOADING is saved before the download, and VERIFYING through onVerifying once the
        // file is in and before validation.
        saveBulkItem(started.copy(status = StoreUpdateItemStatus.DOWNLOADING))
        return try {
            val result = downloadAndInstall(context, app, attemptId, requireResult = true) {
                saveBulkItem(started.copy(status = StoreUpdateItemStatus.VERIFYING))
            }
            // An opened installer means waiting for the installation; any other result means a
            // permission is needed.
            val waiting = if (result == StoreInstallResult.InstallerOpened) {
                StoreUpdateItemStatus.WAITING_INSTALLATION
            } else {
                StoreUpdateItemStatus.WAITING_PERMISSION
            }
            saveBulkItem(started.copy(status = waiting))
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // downloadAndInstall has already recorded the terminal event, so settling maps that
            // event to the item's outcome.
            settleBulkItem(started)
        }
    }

    // Gives the item the outcome of its attempt's terminal event; false while there is none yet.
    private suspend fun settleBulkItem(item: StoreUpdateQueueItem): Boolean {
        // When there is no attempt id or no stored attempt, attempt stays null and the item is
        // skipped as interrupted.
        val attempt = item.attemptId?.let { StoreTelemetry.attemptStatus(appContext, it) }
        // An attempt with no terminal event yet returns false and saves nothing.
        if (attempt != null && !attempt.terminalRecorded) return false
        val event = attempt?.terminalEvent
        // Unlisted events fail the item with the event name as reason, for example download_failed
        // or installer_open_failed.
        return saveBulkItem(
            when (event) {
                null -> item.copy(status = StoreUpdateItemStatus.SKIPPED, reason = "interrupted")
                "install_succeeded" -> item.copy(status = StoreUpdateItemStatus.SUCCEEDED)
                "install_cancelled", "download_cancelled" -> item.copy(status = StoreUpdateItemStatus.CANCELLED)
                "apk_signature_conflict" -> item.copy(status = StoreUpdateItemStatus.SKIPPED, reason = "signature_conflict")
                "apk_validation_failed" -> item.copy(status = StoreUpdateItemStatus.FAILED, reason = "validation_failed")
                else -> item.copy(status = StoreUpdateItemStatus.FAILED, reason = event)
            },
        )
    }

    private suspend fun saveBulkItem(item: StoreUpdateQueueItem): Boolean {
        // Items are replaced by index, the position assigned when the queue was started.
        updateBulk { batch -> batch.copy(items = batch.items.map { if (it.index == item.index) item else it }) }
        return item.status.terminal
    }

    private suspend fun updateBulk(change: (StoreUpdateBatch) -> StoreUpdateBatch) {
        // The change is applied to the stored batch by its id. With no stored batch, state's queue
        // becomes null.
        val batch = withContext(Dispatchers.IO) {
            currentBulkUpdates()?.let { bulkStore.update(it.batchId, change) }
        }
        _state.update { it.copy(bulkQueue = batch) }
    }
}
