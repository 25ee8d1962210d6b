package com.wellavia.lsbz.utils

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.wellavia.lsbz.net.AppVersionDataObj

/** The update prompt: the message and size, "更新" downloads and installs; when [force] it can't be dismissed. */
class UpdateTip(
    private val downloadUrl: String,
    private val md5: String,
    private val size: Int,
    private val version: Int,
    private val message: String?,
    private val force: Boolean
) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fragment cancelability covers back presses and outside touches, so a forced prompt
        // closes only through 更新.
        isCancelable = !force
        val builder = AlertDialog.Builder(requireContext())
            .setTitle("发现新版本")
            .setMessage("${message ?: ""}\n大小：${SystemUtil.getSizeByMb(size)}MB")
            .setPositiveButton("更新") { _, _ ->
                SystemUtil.toDownloadApp(requireContext().applicationContext, AppVersionDataObj(version, downloadUrl, md5))
            }
        // The null listener makes 取消 just dismiss the dialog.
        if (!force) builder.setNegativeButton("取消", null)
        return builder.create()
    }
}
