/* The process-wide ServiceWorkerController, fetched once into controllerHolder.value. */
package unnamed

object ServiceWorkers {
    @JvmField
    val controllerHolder = IncomingShare(null, null)
}
