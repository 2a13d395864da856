/*
 * Per-topic entry: value picks the message callback and qos holds the MQTT quality of service;
 * both default to 0.
 */
package uts.sdk.modules.keepAlive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class subscribeItemType(
	@JsonNotNull var value: Int = 0,
	@JsonNotNull var qos: Int = 0
):UTSObject()
