/*
 * Carries the broker address, credentials, phone, biId and device details for an MQTT connection,
 * each marked JsonNotNull.
 */
package uts.sdk.modules.keepAlive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class mqOptions(
	@JsonNotNull var phone:String,
	@JsonNotNull var biId:String,
	@JsonNotNull var mqUrl:String,
	@JsonNotNull var mqUser:String,
	@JsonNotNull var mqPassword:String,
	@JsonNotNull var deviceId: String,
	@JsonNotNull var brand: String,
	@JsonNotNull var model: String,
):UTSObject() {}
