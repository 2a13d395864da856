/*
 * Mirrors the eight mqOptions fields on a UTSJSONObject; each lateinit field throws if read before
 * it is set.
 */
package uts.sdk.modules.keepAlive

import io.dcloud.uts.UTSJSONObject

open class mqOptionsJSONObject: UTSJSONObject() {
	lateinit var phone:String
	lateinit var biId:String
	lateinit var mqUrl:String
	lateinit var mqUser:String
	lateinit var mqPassword:String
	lateinit var deviceId: String
	lateinit var brand: String
	lateinit var model: String
}
