package com.example.omcaremanagement

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

// Review dialog for one staff profile: holds the dialog's remembered state, loads the profile,
// and shows the evidence preview, the pending-action confirmation and the main review dialog.
@Composable
private fun StaffProfileReviewDialog(
    module: String,
    userId: String,
    onDismiss: () -> Unit,
    onUpdated: () -> Unit
) {
    val context = LocalContext.current

    // Only this state is keyed on module and userId, so a new profile starts from an empty object.
    // The other states below survive a change of profile.
    val dataState = remember(module, userId) {
        mutableStateOf(JSONObject())
    }
    val loadingState = remember {
        mutableStateOf(true)
    }
    val busyState = remember {
        mutableStateOf(false)
    }
    val messageState = remember {
        mutableStateOf("")
    }
    val reasonState = remember {
        mutableStateOf("")
    }
    val documentNameState = remember {
        mutableStateOf("")
    }
    val changesState = remember {
        mutableStateOf<Map<String, Any?>>(emptyMap())
    }
    val editingState = remember {
        mutableStateOf(false)
    }
    val previewState = remember {
        mutableStateOf<String?>(null)
    }
    // Holds the action awaiting confirmation. Null means no confirmation dialog is shown.
    val actionState = remember {
        mutableStateOf<String?>(null)
    }

    // Restarts when module or userId changes, and the earlier load is cancelled. The load itself
    // runs in loadStaffProfileReview, which is given the loading and message states.
    LaunchedEffect(module, userId) {
        loadStaffProfileReview(
            context = context,
            module = module,
            userId = userId,
            loadingState = loadingState,
            onUpdated = onUpdated,
            dataState = dataState,
            messageState = messageState
        )
    }

    // A non-null path opens the evidence preview. Dismissing it goes through
    // dismissStaffEvidencePreview rather than onDismiss, so the review dialog stays open.
    previewState.value?.let { path ->
        StaffEvidencePreview(
            path = path,
            onDismiss = {
                dismissStaffEvidencePreview(
                    previewState = previewState
                )
            }
        )
    }

    // A non-null actionState opens the confirmation dialog. The confirm button gets nearly every
    // state because it can change the data, editing, changes, reason and loading states.
    actionState.value?.let { pendingAction ->
        AlertDialog(
            onDismissRequest = {
                dismissStaffReviewAction(
                    busyState = busyState,
                    actionState = actionState
                )
            },
            confirmButton = {
                StaffReviewActionConfirmButton(
                    context = context,
                    module = module,
                    userId = userId,
                    dataState = dataState,
                    onUpdated = onUpdated,
                    pendingAction = pendingAction,
                    busyState = busyState,
                    actionState = actionState,
                    reasonState = reasonState,
                    messageState = messageState,
                    editingState = editingState,
                    changesState = changesState,
                    loadingState = loadingState
                )
            },
            dismissButton = {
                StaffReviewActionDismissButton(
                    actionState = actionState
                )
            },
            title = {
                StaffReviewActionTitle(
                    pendingAction = pendingAction
                )
            },
            text = {
                StaffReviewActionText(
                    reasonState = reasonState
                )
            }
        )
    }

    // The main dialog is always composed. The preview and confirmation dialogs above show only
    // while their state holds a value.
    AlertDialog(
        onDismissRequest = remember(onDismiss) {
            {
                // The lambda is remembered per onDismiss, so recomposition passes the same
                // instance. Dismissal goes through a helper that is also given busyState.
                dismissStaffProfileReview(
                    onDismiss = onDismiss,
                    busyState = busyState
                )
            }
        },
        confirmButton = {
            StaffProfileReviewCloseButton(
                onDismiss = onDismiss,
                busyState = busyState
            )
        },
        title = {
            Text("Staff profile")
        },
        text = {
            StaffProfileReviewContent(
                context = context,
                module = module,
                userId = userId,
                dataState = dataState,
                onUpdated = onUpdated,
                loadingState = loadingState,
                messageState = messageState,
                editingState = editingState,
                changesState = changesState,
                busyState = busyState,
                reasonState = reasonState,
                previewState = previewState,
                documentNameState = documentNameState,
                actionState = actionState
            )
        }
    )
}
