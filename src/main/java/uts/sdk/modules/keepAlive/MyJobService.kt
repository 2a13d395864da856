/*
 * Keeps the device awake while a scheduled job runs. onStartJob stores a partial wake lock and a
 * high-performance Wi-Fi lock in the shared wakeLock and wifiLock, and onStopJob releases
 * whichever is still held, so it expects an earlier onStartJob to have created both.
 */
package uts.sdk.modules.keepAlive

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

open class MyJobService: JobService() {
    override fun onStartJob(params:JobParameters):Boolean {
        console.log("唤醒CPU")
        // A failure while getting a service or taking a lock is only logged, and the job still
        // reports itself as running.
        try {
            // 获取 PowerManager 实例
             val powerManager = UTSAndroid.getAppContext()!!.getSystemService(Context.POWER_SERVICE) as PowerManager
             // 创建 PARTIAL_WAKE_LOCK 类型的 WakeLock，并在获取时唤醒屏幕
             wakeLock = powerManager.newWakeLock(
                  PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                  "PostLocationService"
             )
             
             // 获取 WakeLock
             wakeLock?.acquire()

             val wifiManager =  UTSAndroid.getAppContext()!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
             wifiLock  = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AppName::WifiLockTag")
             // 获取 WifiLock
             wifiLock!!.acquire()
        }catch(e: Throwable){
             console.log(e)
        }

        // Returning true tells the system the job keeps running until it is stopped, so the locks
        // stay held until then.
        return true
    }


    override fun onStopJob(params:JobParameters):Boolean {
        // 释放 WakeLock，让 CPU 进入休眠
        console.log("监听到任务停止")

          // The isHeld checks skip a lock that is no longer held, since releasing it again would
          // throw.
          if (wakeLock!!.isHeld()) {
               wakeLock!!.release()
          }

          if (wifiLock!!.isHeld) {
               wifiLock!!.release()
          }
        // Returning true asks the system to reschedule the job after it is stopped.
        return true
    }
}
