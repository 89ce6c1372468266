/*
 * Runs Google Play in-app updates for one activity. On construction it asks Play for update info,
 * starts a flexible update flow when one is available, and registers itself to hear install
 * progress. When the download finishes, whether reported through onStateUpdate or found later by
 * checkPendingUpdate, an indefinite snackbar offers to install, and its action calls
 * completeUpdate. Flow results reach handleActivityResult only if the activity forwards them, and
 * install callbacks continue until unregisterInstallListener is called.
 */
package app.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import com.gardevia.timetobus.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE
import com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class InAppUpdateManager(private var activity: Activity):
    InstallStateUpdatedListener {

    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Set to FLEXIBLE here and used both for the first flow start and to choose the branch in
     * checkPendingUpdate.
     */
    private var updateType = FLEXIBLE
    /**
     * Passed to startUpdateFlowForResult and matched in handleActivityResult to recognise this
     * flow's result.
     */
    private val requestCode = 55473
    private val logTag = "TAG__"


    init {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            Log.d(logTag, "Зашли в appUpdateManager.appUpdateInfo.addOnSuccessListener. " +
                        "info.updateAvailability() = ${appUpdateInfo.updateAvailability()}")
            // Only UPDATE_AVAILABLE starts a flow; other availability states are only logged.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                startUpdate(appUpdateInfo, updateType)
            }
        }
        appUpdateManager.registerListener(this)   //Инициализация InstallStateUpdatedListener
    }

    private fun showUpdateSnackbar() {
        Log.d(logTag, "Зашли в flexibleUpdateDownloadCompleted()")
        // Requires a view with id layout_mainactivity in the activity, and the !! throws if it is
        // absent. LENGTH_INDEFINITE keeps the message shown until the user acts or it is
        // dismissed.
        val snackbar = Snackbar.make(
            activity.findViewById(R.id.layout_mainactivity)!!,
            "Обновление загружено",
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction("ОБНОВИТЬ") { onSnackbarActionClicked(it) }
        snackbar.setActionTextColor(Color.WHITE) // Цвет текста кнопки
        snackbar.setBackgroundTint(activity.getColor(R.color.green_a700))
        snackbar.show()
    }

    /**
     * completeUpdate installs the already downloaded flexible update, which restarts the app.
     */
    private fun onSnackbarActionClicked(@Suppress("UNUSED_PARAMETER") view: View?) {
        // "сomplete the update" немедленно после загрузки данной обновлённой версии
        appUpdateManager.completeUpdate()
    }

    @Suppress("SameParameterValue")
    private fun startUpdate(appUpdateInfo: AppUpdateInfo, updateType: Int) {
        Log.d(logTag, "Зашли в startUpdate, type = $updateType")
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo,
            updateType,
            activity,
            requestCode
        )
    }

    override fun onStateUpdate(installState: InstallState) {
        handleInstallState(installState)
    }

    /**
     * Only logs a non-OK result for this flow's request code; other request codes and successful
     * results are ignored.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, @Suppress("UNUSED_PARAMETER") data: Intent?) {
        if (requestCode == this.requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                // Обработка ошибки, если обновление не удалось запустить
                Log.e("ERROR", "Update flow failed! Result code: $resultCode")
            }
        }
    }


    /**
     * After this, onStateUpdate stops firing, and finished downloads are found only through
     * checkPendingUpdate.
     */
    fun unregisterInstallListener() {
        appUpdateManager.unregisterListener(this)
    }



    /**
     * In flexible mode, shows the install snackbar if a download has already finished, including
     * one no listener saw. In immediate mode, restarts a flow the app started that is still in
     * progress.
     */
    fun checkPendingUpdate() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if(updateType == FLEXIBLE) {
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateSnackbar()
                }
            } else if (updateType == IMMEDIATE) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    startUpdate(appUpdateInfo, IMMEDIATE) //Возобновление для IMMEDIATE
                }
            }
        }
    }

    /**
     * Reacts only to DOWNLOADED; every other install status is only logged.
     */
    fun handleInstallState(state: InstallState) {
        Log.d(logTag, "Зашли в onStateUpdate. state.installStatus() = ${state.installStatus()}")
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            Log.d(logTag, "state.installStatus() = DOWNLOADED}")
            showUpdateSnackbar()
        }
    }

}
