/*
 * Turns Paho MQTT client events into callbacks held outside the class. A lost connection goes to
 * onDisconnectCallback with code 500. A first connect or an automatic reconnect goes to
 * onReconnectCallback with code 200, and a finished delivery goes to publishCallback. Incoming
 * messages are decoded as UTF-8 JSON and routed by their subscribeMap value when the topic is in
 * the manager's subscribeList.
 */
package uts.sdk.modules.keepAlive

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttMessage

import kotlin.text.Charsets

open class myMqttCallback : MqttCallback, MqttCallbackExtended {

	override fun connectionLost(cause:Throwable):Unit { 	//客户端连接丢失时调用此方法
		console.log(cause)
		msg = cause.message as String
		onDisconnectCallback?.invoke(object:UTSJSONObject(){
			var code: Number = 500;
			var message = cause.message;
		})
	}

	override fun messageArrived(topic:String, message:MqttMessage) { //在从服务器传递消息时由MQTTClient的调用也就是订阅之后收到服务端发来的消息
		try {
			console.log("格式化之前topic",topic)
			val payload = String(message.payload, Charsets.UTF_8);
			// A payload that is not a JSON object throws here, and the catch only logs it, so no
			// callback runs.
			val parsedMessage = JSON.parse(payload) as UTSJSONObject;
			console.log(parsedMessage, topic)
			// 如果订阅列表中有此topic, 则直接执行相应的回调
			if (MqttManager.getInstance(null).subscribeList.includes(topic)) {
				val subscribeMapValue = subscribeMap.get(topic) as subscribeItemType;
				// 根据订阅项的 value 执行不同的回调
				when (subscribeMapValue.value) {
					// Values 1 to 4 each pick their own callback, and any other value, including
					// the default 0, goes to subscribeCallback_5.
					1 -> (subscribeCallback_1 as callbackType).invoke(parsedMessage)
					2 -> (subscribeCallback_2 as callbackType).invoke(parsedMessage)
					3 -> (subscribeCallback_3 as callbackType).invoke(parsedMessage)
					4 -> (subscribeCallback_4 as callbackType).invoke(parsedMessage)
					else -> (subscribeCallback_5 as callbackType).invoke(parsedMessage)
				}
			}
		} catch (e: Throwable) { 
			console.log(e.message)
		 }
	}

	override fun deliveryComplete(token:IMqttDeliveryToken):Unit { //消息发送完成时调用
		try {
			(publishCallback as callbackType).invoke(object:UTSJSONObject(){
				var code: Number = 200;
				var message = "消息发送成功";
			})
		} catch (e: Throwable) {
			console.log("消息发送成功回调catch",e.message)
		}
	}

	
	override fun connectComplete(reconnect:Boolean, serverURI:String):Unit {
		console.log("reconnect",reconnect)
		// A false flag means a connect made by hand; it succeeded as well.
		if (reconnect) {
			onReconnectCallback?.invoke(object:UTSJSONObject(){
				var code: Number = 200;
				var message ="自动重新连接成功";  
			})
		} else {
			onReconnectCallback?.invoke(object:UTSJSONObject(){
				var code: Number = 200;
				var message ="连接成功";
			})
		}
	}
}
