/*
 * Carries the settings for MqttManager: four required connection strings marked @JsonNotNull, and
 * four nullable options that the manager replaces with defaults.
 */
package uts.sdk.modules.keepAlive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MqttManagerOption(
  @JsonNotNull
  open var host: String,
  @JsonNotNull
  open var clientId: String,
  @JsonNotNull
  open var userName: String,
  @JsonNotNull
  open var password: String,
  open var cleanSession: Boolean? = null,
  open var automaticReconnect: Boolean? = null,
  open var heartBeat: Int? = null,
  open var timeOut: Int? = null
) : UTSObject()
