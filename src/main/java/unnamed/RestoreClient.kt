package unnamed

/** The connected client of the credential restore service; i() gives its service proxy. */
abstract class RestoreClient : com.google.android.gms.common.internal.a()
