/*
 * Mirrors MqttManagerOption's fields on a UTSJSONObject. The four connection strings are lateinit,
 * so reading one before it is set throws.
 */
package uts.sdk.modules.keepAlive

import io.dcloud.uts.UTSJSONObject

open class MqttManagerOptionJSONObject : UTSJSONObject() {
  open lateinit var host: String
  open lateinit var clientId: String
  open lateinit var userName: String
  open lateinit var password: String
  open var cleanSession: Boolean? = null
  open var automaticReconnect: Boolean? = null
  open var heartBeat: Int? = null
  open var timeOut: Int? = null
}
