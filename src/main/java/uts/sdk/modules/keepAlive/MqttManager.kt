/*
 * Wraps a single shared Paho MqttClient. getInstance builds it from a MqttManagerOption.
 * connectMqtt applies the stored options and connects, and subscribe, unsubscribe, publishMessage
 * and disconnectMqtt then act on that same client. Results are not returned: they go out as
 * objects whose code is 200 or 500, through callback values cast to callbackType. subscribeList
 * records topics across subscribe and unsubscribe. disconnectMqtt clears the shared instance so
 * that the next getInstance builds a new client.
 */
package uts.sdk.modules.keepAlive

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

open class MqttManager {

    // MQTT-服务器地址
    open var HOST : String

    // MQTT-客户端id
    open var CLIENT_ID : String
    
    // MQTT-用户名
    open var USER_NAME : String

    // MQTT-用户密码
    open var PASSWORD : String
    
    // MQTT-连接选项，默认false
    open var CLEAN_SESSION : Boolean

    // MQTT-连接选项，是否支持自动重连,默认true
    open var AUTOMATIC_RECONNECT : Boolean
    
    // MQTT-连接选项，心跳，默认60
    open var HEART_BEAT : Int
    
    // MQTT-连接选项，超时时间，默认5
    open var TIME_OUT : Int

    // MQTT-客户端对象
    open var mqttClient : MqttClient

    // 存放已订阅的主题
    open var subscribeList : UTSArray<String>

    // 定义MqttManager的静态变量
    companion object {
        var instance: MqttManager? = null
        // Only the first call reads option; while an instance exists, later options are ignored. A
        // null option on the first call fails the cast and throws.
        fun getInstance(option: MqttManagerOption?): MqttManager {
            if (instance == null) {
                instance = MqttManager(option as MqttManagerOption)
            }
            return instance as MqttManager
        }
        // Exposed to the JVM as getCurrentInstance. It never creates an instance, and it returns
        // null before the first getInstance(option) or after a successful disconnectMqtt.
        @JvmName("getCurrentInstance")
        fun getInstance(): MqttManager? {
            return instance
        }
    }

     // 初始化方法
    constructor(option:MqttManagerOption) {
        subscribeList = UTSArray()
        // 初始化成员变量
        this.HOST = option.host
        this.CLIENT_ID = option.clientId
        this.USER_NAME = option.userName
        this.PASSWORD = option.password

        // 设置默认值
        this.CLEAN_SESSION = option.cleanSession ?: false
        this.AUTOMATIC_RECONNECT = option.automaticReconnect ?: true
        this.HEART_BEAT = option.heartBeat ?: 60
        this.TIME_OUT = option.timeOut ?: 5

        // 初始化mqtt客户端对象
        this.mqttClient = MqttClient(option.host, option.clientId, null)
    }

    // 连接mqtt服务器
    open fun connectMqtt() {
        val callback = connectCallback as callbackType
        var result: UTSJSONObject;
        try {
            val mqttConnectOptions = MqttConnectOptions()
            mqttConnectOptions.setCleanSession(this.CLEAN_SESSION)
            mqttConnectOptions.setAutomaticReconnect(this.AUTOMATIC_RECONNECT)
            mqttConnectOptions.setKeepAliveInterval(this.HEART_BEAT)
            mqttConnectOptions.setConnectionTimeout(this.TIME_OUT)
            // With automatic reconnect on, the wait between reconnect attempts grows to at most
            // 10000 ms.
            mqttConnectOptions.setMaxReconnectDelay(10000)
            mqttConnectOptions.setUserName(this.USER_NAME)
            mqttConnectOptions.setPassword(this.PASSWORD.toCharArray())

            this.mqttClient.connect(mqttConnectOptions)
            // The message callback is attached only after connect returns, so it is never set when
            // connect throws.
            this.mqttClient.setCallback(myMqttCallback())
            result = 
                _uO(
                    "code" to 200, 
                    "message" to "连接成功",
                    "clientId" to this.CLIENT_ID
                ) 
        } catch (e: MqttException) {
            // Only MqttException is caught; any other exception from connect propagates, and the
            // callback is not invoked.
            console.log(e.message);
            result = object : UTSJSONObject() {
                var code: Number = 500
                var message: String? = e.message
            }
        }
        // 调用回调函数
        callback.invoke(result)
    }

    // 订阅主题，并记录到订阅数组中，方便后续取消订阅
    @Throws(MqttException::class)
    open fun subscribe(topic: String, qos: Int) {
        // The topic is recorded before the broker call, so that messages sent at once are matched;
        // a failed subscribe takes it out again, so that a retry subscribes anew.
        subscribeList.push(topic)
        console.log("订阅数组",subscribeList)
        try {
            this.mqttClient.subscribe(topic, qos)
        } catch (e: Throwable) {
            // indexOf always finds an entry because the topic was just pushed. With duplicates, an
            // earlier equal string is removed, which leaves the same contents.
            subscribeList.splice(subscribeList.indexOf(topic), 1)
            throw e
        }
       
    }

    // 取消订阅
    open fun unsubscribe(topic: String) {
        val callback = unsubscribeCallback as callbackType
        var result: UTSJSONObject
        try {
            // If the broker call throws, subscribeList stays unchanged and the 500 result still
            // carries the topic.
            this.mqttClient.unsubscribe(topic)

            // 删除数组中的值
            var i: Number = 0
            // The index advances only when nothing was removed, so every copy goes. For [a, b, a]
            // and topic a: i=0 removes a; b moves to 0 and i becomes 1; then a at 1 is removed,
            // leaving [b].
            while (i < this.subscribeList.length) {
                if (this.subscribeList[i] == topic) {
                    this.subscribeList.splice(i, 1)
                } else {
                    i++
                }
            }
            result = object : UTSJSONObject() {
                var code: Number = 200
                var message: String = "取消订阅成功"
                var topic: String = topic
            }
        } catch (e: Throwable) {
            result = object : UTSJSONObject() {
                var code: Number = 500
                var message: String? = e.message
                var topic: String = topic
            }
        }
        callback.invoke(result)
    }

    // 判断是否已连接
    open val isConnected: Boolean
        get() = this.mqttClient.isConnected()

     // 断开连接
   open fun disconnectMqtt() {
        try {
            this.mqttClient.disconnect()
            // The instance is cleared only after disconnect succeeds; if disconnect throws, the
            // same client stays shared. If close throws, 500 is reported with the instance already
            // cleared.
            instance = null
            val callback = disConnectCallback as callbackType
            this.mqttClient.close()
            callback.invoke(object : UTSJSONObject() {
                var code: Number = 200
                var message: String = "断开连接成功"
            })
           
        } catch (e: Throwable) {
            (disConnectCallback as callbackType).invoke(object : UTSJSONObject() {
                var code: Number = 500
                var message: String? = e.message
            })
        }
    }


     // 发送消息
    open fun publishMessage(topic: String, message: String,qos:Int) {
        // On success nothing is invoked; publishCallback is called only with code 500 on failure.
        try {
            // The text is sent as UTF-8 bytes. An invalid qos or a publish error lands in the
            // catch below.
            val binMessage: ByteArray = message.toByteArray(Charsets.UTF_8)
            val mqttMessage: MqttMessage = MqttMessage(binMessage)
            mqttMessage.setQos(qos)
            this.mqttClient.publish(topic, mqttMessage)
           
        } catch (e: Throwable) {
            console.log(e)
            (publishCallback as callbackType).invoke(
                _uO(
                    "code" to 500, 
                    "message" to e.message,
                    "clientId" to this.CLIENT_ID
                ) 
            )
        }
    }
    
  
}
