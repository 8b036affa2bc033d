/*
 * Stand-in for TedPermission 2.x's com.tedpark.tedpermission.rx2.TedRx2Permission, which no registry
 * here serves: hands on to the served TedPermission 3.3.0, which takes its context from its provider.
 */
package com.tedpark.tedpermission.rx2

import android.content.Context
import com.gun0912.tedpermission.rx2.TedPermission

object TedRx2Permission {
    @JvmStatic
    fun with(context: Context): TedPermission.Builder = TedPermission.create()
}
