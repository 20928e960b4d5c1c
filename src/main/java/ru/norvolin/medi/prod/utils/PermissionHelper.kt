/*
 * Builds a fragment's launcher for a multi-permission request that runs the callback when every
 * requested permission is granted and otherwise shows a short toast.
 */
package ru.norvolin.medi.prod.utils

import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import ru.norvolin.medi.prod.R

object PermissionHelper {

    fun getRequestPermissionLauncher(fragment: Fragment, callback: () -> Unit): ActivityResultLauncher<Array<String>> {
        return fragment.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { activityResult ->
            val granted = activityResult.entries.all { it.value }

            if (granted) {
                callback.invoke()
            } else {
                Toast.makeText(
                    fragment.requireContext(),
                    R.string.dm_error_not_permissions,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
