/*
 * Calls connectMqtt on the MqttManager instance whenever this Runnable runs.
 */
package uts.sdk.modules.keepAlive

open class myRunnable : Runnable {
	override fun run() {
		MqttManager.getInstance(null).connectMqtt()
	}
}
