/*
 * Shows any value's string form as a short toast through the application instance.
 */
package app.toast

import android.widget.Toast
import info.dornezo.xianzhi.XianZhiApp

fun Any.showToast() {
    Toast.makeText(XianZhiApp.instance, this.toString(), Toast.LENGTH_SHORT).show()
}
