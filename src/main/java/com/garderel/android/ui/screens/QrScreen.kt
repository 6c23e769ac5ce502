/*
 * Shows either the user's own QR code or a camera scanner, chosen by the view model's mode, and
 * turns each scan outcome into its own view. QrScreen starts the view model once, forwards an
 * incoming link to it and reads every outcome from state.scan; buttons call back into the view
 * model, which moves that state on. Scanner owns the camera permission request and a BarcodeView
 * whose pause and resume follow the host lifecycle. Outcome and OutcomeActions give the outcome
 * branches a common title, hint and button layout.
 */
package com.garderel.android.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.components.QrCodeImage
import com.garderel.android.ui.components.ScrollableTabRow
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.contacts.QrLabels
import com.garderel.shared.contacts.QrMode
import com.garderel.shared.contacts.QrViewModel
import com.garderel.shared.contacts.ScanBlockReason
import com.garderel.shared.contacts.ScanState
import com.journeyapps.barcodescanner.BarcodeView

/**
 * The QR screen: my code (refreshed by the view model) or the camera scanner. A scanned code goes
 * to the server and its outcome opens the contact, asks for the exhibition, or explains why not.
 */
@Composable
fun QrScreen(
    preferScan: Boolean,
    initialLink: String?,
    onClose: () -> Unit,
    onOpenContact: (String) -> Unit,
    onOpenCompany: (String) -> Unit,
    vm: QrViewModel = viewModel(),
) {
    // Runs once when the screen enters composition. start comes first, so the view model is set up
    // before an initial link is handled.
    LaunchedEffect(Unit) {
        vm.start(preferScan)
        initialLink?.let(vm::openLink)
    }
    val state by vm.viewState.collectAsStateWithLifecycle()
    val labels = state.labels
    val c = LocalGarderelColors.current
    // A ready contact is opened once; the scan state is cleared for the next visit.
    LaunchedEffect(state.scan) {
        (state.scan as? ScanState.ContactReady)?.let { vm.resetScan(); onOpenContact(it.contactId) }
    }
    // System back closes the screen, the same as the scaffold's back arrow.
    BackHandler(onBack = onClose)
    GarderelScaffold(title = labels.segmentMy, onBack = onClose) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(spacingM),
            verticalArrangement = Arrangement.spacedBy(spacingS),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Tab positions follow QrMode's declaration order, so the two labels must stay in that
            // order.
            val modes = QrMode.entries
            ScrollableTabRow(
                tabs = listOf(labels.segmentMy, labels.segmentScan),
                selectedIndex = modes.indexOf(state.mode),
                onTabSelected = { vm.setMode(modes[it]) },
            )
            if (state.mode == QrMode.MY_CODE) {
                // Nothing is drawn until content exists; the code then fills 80 percent of the
                // width and stays square.
                state.qrContent?.let { QrCodeImage(it, Modifier.fillMaxWidth(0.8f).aspectRatio(1f)) }
                // An error shows its message with a retry button, alongside any code already drawn
                // above it.
                state.error?.let {
                    Text(it.message, style = GarderelType.bodyStrong, color = c.text_primary)
                    GarderelOutlinedButton(labels.retry, vm::retryToken, size = GarderelButtonSize.Small)
                }
                Text(labels.myHint, style = GarderelType.caption, color = c.text_secondary)
            } else {
                when (val scan = state.scan) {
                    // ContactReady also shows the scanner, because the effect above resets the
                    // scan and navigates, so that state lasts only until the effect runs.
                    ScanState.Idle, is ScanState.ContactReady -> Scanner(labels, state.cameraDenied, vm::onScanned, vm::onCameraDenied)
                    ScanState.Sending -> {
                        GarderelLoader()
                        Text(labels.scanning, style = GarderelType.caption, color = c.text_secondary)
                    }
                    is ScanState.ChooseExhibition -> {
                        // Each candidate becomes a full-width button labelled with its name and
                        // city; picking one sends its id to the view model, and Cancel returns to
                        // scanning.
                        Outcome(labels.chooseExhibitionTitle, labels.chooseExhibitionHint)
                        scan.candidates.forEach { e ->
                            GarderelOutlinedButton(
                                listOfNotNull(e.name, e.city).joinToString(" · "), { vm.chooseExhibition(e.id) },
                                size = GarderelButtonSize.Medium, fullWidth = true,
                            )
                        }
                        GarderelOutlinedButton(labels.cancel, vm::resetScan, size = GarderelButtonSize.Small)
                    }
                    is ScanState.OwnCompany -> {
                        Outcome(labels.ownCompanyTitle, null)
                        OutcomeActions(labels, scan.companyId, onOpenCompany, vm::resetScan)
                    }
                    is ScanState.Blocked -> {
                        // NO_EXHIBITION has its own text and every other block reason shares the
                        // no-access text; both keep the company button when the outcome carries a
                        // company id.
                        if (scan.reason == ScanBlockReason.NO_EXHIBITION) Outcome(labels.noExhibitionTitle, labels.noExhibitionHint)
                        else Outcome(labels.noAccessTitle, labels.noAccessHint)
                        OutcomeActions(labels, scan.companyId, onOpenCompany, vm::resetScan)
                    }
                    ScanState.AskStandToScan -> {
                        Outcome(labels.standUnavailableTitle, labels.standUnavailableHint)
                        // There is no company to open here, so OutcomeActions shows only the scan
                        // again button.
                        OutcomeActions(labels, null, onOpenCompany, vm::resetScan)
                    }
                    is ScanState.Failed -> {
                        // The failure's own message becomes the title, with no hint.
                        Outcome(scan.error.message, null)
                        OutcomeActions(labels, null, onOpenCompany, vm::resetScan)
                    }
                }
            }
        }
    }
}

/** The camera preview scanning continuously, after the camera permission is granted. */
@Composable
private fun Scanner(labels: QrLabels, denied: Boolean, onScanned: (String) -> Unit, onDenied: (Boolean) -> Unit) {
    val context = LocalContext.current
    val c = LocalGarderelColors.current
    // The permission result reports a refusal as onDenied(true) and a grant as onDenied(false).
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onDenied(!it) }
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    // Keyed on granted: a granted camera clears any stored denial, and otherwise the system
    // request is launched on first show.
    LaunchedEffect(granted) { if (granted) onDenied(false) else ask.launch(Manifest.permission.CAMERA) }
    // Once the camera is denied, the way forward is the app's system settings page; NEW_TASK lets
    // the intent start from a context that is not an Activity.
    if (denied && !granted) {
        Outcome(labels.cameraDenied, labels.cameraDeniedHint)
        GarderelPrimaryButton(
            labels.openSettings,
            {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            },
            size = GarderelButtonSize.Medium,
        )
        return
    }
    // Not granted and not yet denied means the request is still pending, so nothing is drawn.
    if (!granted) return
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Created once and kept across recompositions; decoding is continuous, so the same view keeps
    // reading codes after each result.
    val barcodeView = remember { BarcodeView(context).apply { decodeContinuous(ScannerCallback(onScanned)) } }
    // Keyed on both lifecycle and view, so a new host lifecycle re-registers the observer; the
    // value returned is what Compose runs on disposal.
    DisposableEffect(lifecycle, barcodeView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // An observer added to an already resumed lifecycle receives ON_RESUME at once,
                // which starts the camera without waiting for the next resume.
                Lifecycle.Event.ON_RESUME -> barcodeView.resume()
                Lifecycle.Event.ON_PAUSE -> barcodeView.pause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        ScannerDisposable(lifecycle, observer, barcodeView)
    }
    // The factory returns the remembered view, so recomposition does not create a second camera
    // preview.
    AndroidView({ barcodeView }, Modifier.fillMaxWidth().aspectRatio(1f))
    Text(labels.scanHint, style = GarderelType.caption, color = c.text_secondary)
}

@Composable
private fun Outcome(title: String, hint: String?) {
    val c = LocalGarderelColors.current
    Text(title, style = GarderelType.titleSmall, color = c.text_primary)
    hint?.let { Text(it, style = GarderelType.body, color = c.text_secondary) }
}

@Composable
private fun OutcomeActions(labels: QrLabels, companyId: String?, onOpenCompany: (String) -> Unit, onScanAgain: () -> Unit) {
    // The open-company button appears only with a company id; scan again is always offered.
    companyId?.let {
        GarderelPrimaryButton(labels.openCompany, { onOpenCompany(it) }, size = GarderelButtonSize.Medium, fullWidth = true)
    }
    GarderelOutlinedButton(labels.scanAgain, onScanAgain, size = GarderelButtonSize.Medium, fullWidth = true)
}
