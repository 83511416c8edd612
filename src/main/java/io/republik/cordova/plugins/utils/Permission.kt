package io.republik.cordova.plugins.utils

import android.Manifest
import android.os.Build
import android.util.Log
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import com.google.accompanist.permissions.rememberMultiplePermissionsState

/**
 * The default list asks for READ_MEDIA_VIDEO only on API 33 (TIRAMISU) and up; listOfNotNull drops
 * the null entry on older versions.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun Permission(
    permission: List<String> = listOfNotNull(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_VIDEO  else null
    ),
    rationale: String ="This permission is needed to be able to use the camera. Please grant the permission.",
    permissionNotAvailableContent: @Composable () -> Unit = { },
    content: @Composable () -> Unit = { }

    ) {
   // Set once the system has answered a request. If it then gives no rationale for a missing
   // permission, it no longer asks, and the fallback shows instead of the dialog.
   var requested by remember { mutableStateOf(false) }
   val permissionState = rememberMultiplePermissionsState(permission) { requested = true }
   PermissionsUi(permissionState,rationale,content,permissionNotAvailableContent,requested && !permissionState.shouldShowRationale)
}



@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun PermissionsUi(permissionState:MultiplePermissionsState, rationale:String,content:@Composable ()->Unit={},
                  permissionNotAvailableContent:@Composable ()->Unit={}, permanentlyDenied:Boolean=false) {
    val showRationale = permissionState.shouldShowRationale
    // Lists every requested permission, granted or not.
    val permissions = permissionState.permissions.map{it.permission}
    // Holds only the permissions not yet granted.
    val rejected = permissionState.revokedPermissions.map{it.permission}

    Log.d("Permissions","Permission: ${showRationale}, ${permissions}, ${rejected}")
    // Content appears only once every requested permission is granted. Until then the dialog
    // stays, because dismissing it only logs; its button asks for all permissions in one system
    // request. When the system no longer asks, the fallback content shows instead.
    if (permissionState.allPermissionsGranted) {
        Log.d("VIDEO", "permission is granted")
        content()
    }else if (permanentlyDenied) {
        permissionNotAvailableContent()
    }else{
        // Ask for the missing permissions, showing the rationale text
        AlertDialog(
            onDismissRequest = { Log.d("Permissions","PermissionsUi: dismiss") },
            title = {

            },
            text = {
                Text(rationale)
            },
            confirmButton = {
                Button(onClick = {
                    permissionState.launchMultiplePermissionRequest()
                }) {
                    Text("Allow")
                }
            }
        )
    }
}
