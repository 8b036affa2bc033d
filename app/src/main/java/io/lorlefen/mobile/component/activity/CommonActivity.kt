/*
 * Base activity that fills its fields from App's Dagger component, keeps the window out of
 * screenshots and screen recordings, and clears its Rx subscriptions when destroyed.
 */
package io.lorlefen.mobile.component.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import io.lorlefen.mobile.App
import io.lorlefen.mobile._common.UserDefaults
import io.lorlefen.mobile._network.Api
import io.lorlefen.mobile._network.ApiProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

@SuppressLint("Registered")
open class CommonActivity: AppCompatActivity() {

    @Inject lateinit var pref: UserDefaults
    @Inject lateinit var app: App
    @Inject lateinit var networkUtil: ApiProvider
    @Inject lateinit var api: Api
    val disposable = CompositeDisposable()

    /**
     * These are empty hooks for subclasses to override, and nothing in this class calls them.
     */
    protected open fun initLayout() { }
    protected open fun initInfo() { }

    override fun onCreate(savedInstanceState: Bundle?) {
        (this.applicationContext as App).component.inject(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.clear()
    }
}
