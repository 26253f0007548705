/*
 * Holds the activity and the bridge key that the page's AutomaNative calls must carry.
 */
package unnamed

import com.peldalio.automa.MainActivity

class BridgeHost(@JvmField val activity: MainActivity, @JvmField val key: String)
