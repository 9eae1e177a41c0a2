/*
 * Holds the process-wide playback speed as a mutable string, starting at "1".
 */
package au.com.eldezo.eldezo.models

object GlobalData {
    var speedRate = "1"
}
