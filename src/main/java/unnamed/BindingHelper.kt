/*
 * Routes many unrelated callback and helper interfaces through one class whose single field,
 * target, holds the object the current role needs. Each method casts target to the type it expects,
 * so an instance only works for the methods that match what it was built with; any other call
 * throws ClassCastException. The Int constructor chooses that object, and bindSafely and
 * unbindSafely share the ConcurrentHashMap of tracked connections it creates. A connection must go
 * through bindSafely before unbindSafely can find it in that map. The companion object supplies
 * two lazily created instances, one of which is built for that map.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Parcel
import android.webkit.WebView
import com.peldalio.automa.MainActivity
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.IOException
import java.util.ArrayList
import java.util.NoSuchElementException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

class BindingHelper(@JvmField var target: Any?) : WebViewFactorySource, ClientCall, LaunchResultCallback,
    ConnectionReportCallback, ViewOwnerObserver, ResponseListener, WireWriter, FailureListener {

    constructor() : this(null)

    /**
     * Picks target by kind: 9 gives an ObjectRegistry, 19 an AtomicBoolean, and any other value,
     * such as the 1 used by sharedInstance, a ConcurrentHashMap.
     */
    constructor(kind: Int) : this(
        when (kind) {
            9 -> ObjectRegistry()
            19 -> AtomicBoolean(false)
            else -> ConcurrentHashMap<Any, Any>()
        }
    )

    /**
     * This and the other WebView factory methods require target to be a
     * WebViewProviderFactoryBoundaryInterface.
     */
    public override fun getSupportedFeatures(): Array<out String> {
        return (target as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    /**
     * Expects target to be the RestoreRequest, client the connected client and taskSource the task source that
     * the RestoreCallback completes when the service answers.
     */
    override fun accept(client: Any, taskSource: Any) {
        val request = target as RestoreRequest
        val restoreClient: com.google.android.gms.common.internal.a = client as RestoreClient
        val completionSource = taskSource as TaskCompletionSource<*>
        val callback = RestoreCallback(completionSource)
        val service: RestoreServiceProxy = restoreClient.i() as RestoreServiceProxy
        val data: Parcel = Parcel.obtain()
        // The token, the 1 before the request and the callback binder have to be written in the
        // order the remote service reads them.
        data.writeInterfaceToken("com.google.android.gms.auth.blockstore.restorecredential.internal.IRestoreCredentialService")
        data.writeInt(1)
        request.writeToParcel(data, 0)
        data.writeStrongBinder(callback)
        val reply: Parcel = Parcel.obtain()
        try {
            service.remote.transact(4, data, reply, 0)
            // Rethrows an exception reported by the remote side; the finally block recycles both
            // parcels either way.
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Pairs the result with the oldest pending launch request. If no request is queued, or its
     * fragment can no longer be found by who, the result is dropped.
     */
    override fun deliverPending(any: Any?) {
        val result: LaunchResult = any as LaunchResult
        val host: FragmentHost = this.target as FragmentHost
        val pending: PendingLaunch? = host.launchedRequests.pollFirst() as PendingLaunch?
        if (pending != null) {
            val who = pending.who
            val requestCode = pending.requestCode
            val fragment = host.fragmentStore.findByWho(who)
            if (fragment != null) {
                fragment.dispatchResult(requestCode, result.resultCode, result.data)
            }
        }
    }

    public override fun onStatusChanged(status: ConnectionOutcome) {
        val client: com.google.android.gms.common.internal.a = this.target as com.google.android.gms.common.internal.a
        // Error code 0 means success and goes straight to client.h; any other status goes to the
        // failure listener stored on client.o, if one is set.
        if (status.errorCode == 0) {
            client.h(null, client.x)
            return
        }
        val listener: BindingHelper? = client.o
        if (listener != null) {
            (listener.target as ConnectionFailureListener).onConnectionFailed(status)
        }
    }

    /**
     * Wraps the raw provider object so it can be called through the typed boundary interface.
     */
    override fun createWebView(webView: WebView): WebViewProviderBoundaryInterface {
        return BoundaryUtils.castTo(
            WebViewProviderBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).createWebView(webView)
        ) as WebViewProviderBoundaryInterface
    }

    override fun checkViewCreated(any: Any?) {
        val owner: ViewOwner? = any as ViewOwner?
        val fragment: ViewFragment = this.target as ViewFragment
        // Throws only when an owner is present, the fragment shows a dialog and it has no view; a
        // null owner always passes.
        if (owner != null && fragment.showsDialog && fragment.view == null) {
            throw IllegalStateException(
                "Fragment $fragment did not return a View from onCreateView() or this was called before onCreateView()."
            )
        }
    }

    override fun forward(response: ApiResponse) {
        val clientResponse: ClientResponse = response as ClientResponse
        val sink: ResponseSink = target as ResponseSink
        sink.deliver(clientResponse)
    }

    public override fun getStatics(): StaticsBoundaryInterface {
        return BoundaryUtils.castTo(
            StaticsBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).statics
        ) as StaticsBoundaryInterface
    }

    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface {
        return BoundaryUtils.castTo(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter
        ) as WebkitToCompatConverterBoundaryInterface
    }

    /** The single available credential provider declared in the manifest, or null if none or several are. */
    fun findCredentialProvider(): CredentialBackend? {
        // The flags passed to getPackageInfo decide which parts of the package info are
        // filled in, including services and their metaData.
        val mainActivity = this.target as MainActivity
        val services: Array<ServiceInfo>? = mainActivity.packageManager.getPackageInfo(
            mainActivity.packageName, PackageManager.GET_SERVICES or PackageManager.GET_META_DATA
        ).services
        val declaredNames = ArrayList<String>()
        services?.let {
            for (serviceInfo in it) {
                // Services without metaData or without the provider key add nothing to the list.
                serviceInfo.metaData?.let { metaData ->
                    metaData.getString("androidx.credentials.CREDENTIAL_PROVIDER_KEY")
                        .let { name ->
                            if (name != null) {
                                declaredNames.add(name)
                            }
                        }
                }
            }
        }
        val classNames = declaredNames.toList()
        if (classNames.isEmpty()) {
            return null
        }
        var provider: CredentialBackend? = null
        // The loop keeps the first available candidate. A second available candidate falls through
        // to return null, so two usable providers give null. Classes that fail to load, lack a
        // Context constructor or throw are skipped.
        for (className in classNames) {
            try {
                val candidate = Class.forName(className).getConstructor(Context::class.java)
                    .newInstance(mainActivity) as CredentialBackend
                if (!candidate.isAvailableOnDevice()) {
                    continue
                }
                if (provider == null) {
                    provider = candidate
                    continue
                }
            } catch (e: Throwable) {
                continue
            }
            return null
        }
        return provider
    }

    fun unbindSafely(context: Context, serviceConnection: ServiceConnection) {
        val connections = this.target as ConcurrentHashMap<ServiceConnection, ServiceConnection>
        // Tracked connections are unbound and then always removed from the map in the finally
        // block, even if unbinding fails. Untracked or unknown connections are unbound directly.
        if (serviceConnection !is UntrackedConnection && connections.containsKey(serviceConnection)) {
            try {
                val tracked = connections[serviceConnection]
                try {
                    // Unbind errors such as an already-unbound connection are swallowed so callers
                    // can call this more than once.
                    context.unbindService(tracked!!)
                } catch (e: IllegalArgumentException) {
                } catch (e: IllegalStateException) {
                } catch (e: NoSuchElementException) {
                }
            } finally {
                connections.remove(serviceConnection)
            }
            return
        }
        try {
            context.unbindService(serviceConnection)
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalStateException) {
        } catch (e: NoSuchElementException) {
        }
    }

    /**
     * Writes the field number and then the length prefix before the body, so the length must equal
     * what schema.writeTo emits. The body is written back through this helper.
     */
    @Throws(IOException::class)
    fun writeTo(fieldNumber: Int, value: Any?, schema: WireSchema) {
        val message: WireMessage = value as WireMessage
        val output: WireOutput = this.target as WireOutput
        output.writeTag(fieldNumber, 2)
        output.writeLength(message.serializedSize(schema))
        schema.writeTo(message, this)
    }

    fun bindSafely(context: Context, caller: String?, intent: Intent, serviceConnection: ServiceConnection, bindFlags: Int, executor: Executor?): Boolean {
        val connections: ConcurrentHashMap<ServiceConnection, ServiceConnection> = this.target as ConcurrentHashMap<ServiceConnection, ServiceConnection>
        val componentName = intent.component
        if (componentName != null) {
            val packageName = componentName.packageName
            try {
                val flags = (PackageWrappers.of(context).context as Context).packageManager
                    .getApplicationInfo(packageName, 0).flags
                // Refuse to bind to a package that is stopped.
                if ((flags and ApplicationInfo.FLAG_STOPPED) != 0) {
                    return false
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }
        // Untracked connections bypass the map entirely.
        if (serviceConnection is UntrackedConnection) {
            // The executor overload is used only on API 29 and above when an executor is given;
            // otherwise the flags overload is used.
            return if (Build.VERSION.SDK_INT >= 29 && executor != null) {
                context.bindService(intent, bindFlags, executor, serviceConnection)
            } else {
                context.bindService(intent, serviceConnection, bindFlags)
            }
        }
        // Registers the connection before binding so unbindSafely can find it.
        val previous = connections.putIfAbsent(serviceConnection, serviceConnection)
        var bound: Boolean
        if (previous != null && serviceConnection !== previous) {
            String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", *arrayOf<Any?>(serviceConnection, caller, intent.action))
        }
        try {
            bound = if (Build.VERSION.SDK_INT >= 29 && executor != null) {
                context.bindService(intent, bindFlags, executor, serviceConnection)
            } else {
                context.bindService(intent, serviceConnection, bindFlags)
            }
            // A failed or throwing bind removes the entry again, but only while it still maps to
            // this same connection.
            if (!bound) {
                connections.remove(serviceConnection, serviceConnection)
            }
            return bound
        } catch (e: Throwable) {
            connections.remove(serviceConnection, serviceConnection)
            throw e
        }
    }

    /**
     * Turns the failure message into a Status and passes it to the sink held in target.
     */
    override fun onFailure(message: String) {
        val status: Status = StatusCodes.fromMessage(message)
        val sink: ResponseSink = target as ResponseSink
        sink.fail(status)
    }

    companion object {
        @JvmField
        var instance: BindingHelper? = null

        @Volatile
        @JvmField
        var sharedHolder: BindingHelper? = null

        /**
         * Synchronized lazy creation; the instance has a null target.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): BindingHelper {
            if (instance == null) {
                instance = BindingHelper()
            }
            return instance!!
        }

        @JvmStatic
        val sharedInstance: BindingHelper
            get() {
                // Double-checked locking on lock, with sharedHolder marked volatile, so only one
                // instance is created even under concurrent first calls; kind 1 gives it the
                // connection map.
                if (sharedHolder == null) {
                    synchronized(lock) {
                        if (sharedHolder == null) {
                            sharedHolder = BindingHelper(1)
                        }
                    }
                }
                val current = sharedHolder
                BoundaryUtils.checkNotNull(current)
                return current!!
            }

        @JvmField
        val emptyConfig: ClientConfig = ClientConfig(0, false, false, 0, 0)

        @JvmField
        val lock: Any = Any()
    }
}
