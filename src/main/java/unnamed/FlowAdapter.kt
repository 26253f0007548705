/*
 * Wraps a collector in one of two ways, chosen by constructor. The first drops values while block
 * returns true, then sets the shared t30 flag and forwards that value and every later one. The
 * second hands each value, with the context and a delegate derived from it, to ey0.E.
 */
package unnamed

class FlowAdapter<T> : vl<T> {

    /** 0: passes values on once [block] has returned false; 1: emits through [block] in the [owner] context. */
    val mode: Int

    val owner: Any
    val delegate: Any?
    val block: wa0

    constructor(initialState: t30, collector: vl<T>, block: hf) {
        mode = 0
        owner = initialState
        delegate = collector
        this.block = block
    }

    constructor(flow: vl<T>, context: mc) {
        mode = 1
        owner = context
        delegate = ag.u(context)
        block = ve(flow, null, 5)
    }

    override suspend fun b(value: T) {
        if (mode == 0) {
            val initialState = owner as t30
            // Once the flag is set, whether by this adapter or by any other holder of the same
            // t30, block is no longer called.
            if (initialState.a) {
                val collector = delegate as vl<T>
                collector.b(value)
                return
            }
            val action = block as suspend (T) -> Any?
            val result = action.invoke(value)
            if (!(result as Boolean)) {
                initialState.a = true

                val collector = delegate as vl<T>
                collector.b(value)
            }
        } else {
            val context = owner as mc
            val flowProducer = block as ve
            ey0.E(context, value, delegate, flowProducer)
        }
    }
}
