/*
 * Hosts three tab screens (live data, parameter settings, balancing) inside one window by running
 * each as a child activity through a LocalActivityManager and swapping its decor view into a
 * container. Tab taps go through switchActivityByNumber. Tabs 2 and 3 first pass a password gate
 * that admits developer mode, the default password or a prior successful dialog check. While the
 * activity is resumed, a Timer sends one read request string through MainBLEListActivity every 5
 * seconds, and every tab switch restarts it. An EventBus subscriber shows a disconnect dialog for
 * the selected device unless OTA is running, and onDestroy disconnects that device and destroys
 * every cached child activity.
 */
package com.inuker.bluetooth.NEWBLE

import android.annotation.SuppressLint
import android.app.Activity
import android.app.LocalActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.inuker.bluetooth.ClientManager
import com.inuker.bluetooth.R
import com.inuker.bluetooth.SharedPreferencesUtil
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.data.MessageWrap
import com.inuker.bluetooth.view.CheckPwdDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class MainControlActivity : BaseActivity() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        private lateinit var mainControlActivity: MainControlActivity
        /**
         * Returns the instance assigned in onCreate; calling it before any onCreate throws
         * UninitializedPropertyAccessException because the field is lateinit.
         */
        fun getInstance(): MainControlActivity {
            return mainControlActivity
        }
    }

    /**
     * Created in onCreate; it starts the child activities whose views fill the container, and it
     * must receive the create and resume dispatches from this activity.
     */
    var mactivityManager: LocalActivityManager? = null
    /**
     * Tab index from 1 to 3; a tap on the tab already shown does nothing.
     */
    var nowShowViewNumber = 1//现在显示的是那个界面
    /**
     * Caches each child's decor view under its class-name key, so a child is started only once and
     * its view is reused on later switches; onDestroy uses the same keys to destroy the children.
     */
    var hashMapViews = HashMap<String, View>()
    var oldKeyList: MutableList<String> = ArrayList()
    /**
     * Starts as a Timer with no task; startSendTimer cancels whatever is here before scheduling
     * anything new.
     */
    var timerReadData: Timer? = Timer()
    /**
     * Rebuilt on each timer start and read from the timer thread on every tick.
     */
    var nowReadDataInfo = ""
    /**
     * Set only by a successful dialog and never reset here, so later taps on tabs 2 and 3 skip the
     * dialog for the life of this activity.
     */
    var isCheckedPwd = false//是否验证过密码了
    var isDeveloperMode = false//是否是开发者模式
    /**
     * Read in getEventMessage; while true, a disconnect event shows no dialog.
     */
    var isOTAing = false//是否正在OTA

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_main_control)
        EventBus.getDefault().register(this)
        val user = getSharedPreferences("XlinkOfficiaDemo", Activity.MODE_PRIVATE)
        isDeveloperMode = SharedPreferencesUtil.queryBooleanValue(user, "IS_DEVELOPER_CHECKED")
        // Assigned before the first child is started, so getInstance works from the moment tab 1
        // is built.
        mainControlActivity = this
        mactivityManager = LocalActivityManager(this, true)
        // Passes the saved state to the manager before any startActivity call on it.
        mactivityManager!!.dispatchCreate(savedInstanceState)
        initUI()
        // Only shows tab 1; polling does not start here but in onResume.
        switchActivityByNumber(1)
        bindReceiver()
    }

    //注册监听
    private fun bindReceiver() {
        val filter = IntentFilter()
        filter.addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO")
        filter.addAction("BROADCAST_RECVPIPE_TYPE_SETINFO")
        filter.addAction("BROADCAST_SEND_TIMEOUT")
        filter.addAction("BROADCAST_SEND_RESULT")
        filter.addAction("AutoDisconnectDevice")
        // The flags overload exists only from API 33; RECEIVER_NOT_EXPORTED stops other apps'
        // broadcasts from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            mContext.registerReceiver(broadcastReceiver, filter)
        }
    }

    //自定义的消息事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getEventMessage(messageWrap: MessageWrap) {
        //以广播方式传递蓝牙连接回调消息
        if (messageWrap.msgCode.equals(
                MainBLEListActivity.getInstance().nowSelectDevice.address,
                true
            )
        ) {
            // Only a false state, meaning lost connection, reaches the dialog; events for other
            // addresses are ignored by the case-insensitive address compare above.
            if (!messageWrap.blState) {
                //不是OTA过程中才返回
                if (isOTAing) {
                    return
                }
                //发送断开信息
                val window = BlueWindowHint(
                    mContext, R.style.dialog_style,
                    getString(R.string.xitong_tishi),
                    object : BlueWindowHint.PeriodListener {
                        // Both buttons leave the screen the same way, so the user cannot stay on a
                        // dead connection.
                        override fun confirmListener() {
                            onBackPressed()
                        }

                        override fun cancelListener() {
                            onBackPressed()
                        }
                    },
                    getString(R.string.lianjie_duankai),
                    true
                )
                window.show()
            }
        }
    }

    @SuppressLint("CutPasteId")
    fun initUI() {
        // Tab 1 needs no password. The stop-then-start pair restarts polling, and the first send
        // goes out at once.
        findViewById<LinearLayout>(R.id.rlItem1).setOnClickListener {
            if (nowShowViewNumber != 1) {
                switchActivityByNumber(1)
                startSendTimer(false)
                startSendTimer(true)
            }
        }
        findViewById<LinearLayout>(R.id.rlItem2).setOnClickListener {
            if (nowShowViewNumber != 2) {
                checkCtrPwdToSetValue()
            }
        }
        findViewById<LinearLayout>(R.id.rlItem3).setOnClickListener {
            if (nowShowViewNumber != 3) {
                checkCtrPwdToJunHeng()
            }
        }
    }

    /**
     * 验证密码并进入参数设置界面
     */
    private fun checkCtrPwdToSetValue() {
        //如果密码为空
        // While the stored password reads as six asterisks, the tab stays unchanged.
        if (DataAnalysisHelper.deviceState.strControlPwd == "******") {
            return
        }
        //如果是开发者模式
        if (isDeveloperMode) {
            switchActivityByNumber(2)
            startSendTimer(false)
            startSendTimer(true)
            return
        }

        // Three paths reach tab 2 without the dialog: developer mode, the default password, or an
        // earlier successful check.
        if (!isCheckedPwd) {
            //如果控制器密码是刚生产出来的密码，肯定是123456
            if (DataAnalysisHelper.deviceState.strControlPwd == "123456") {
                switchActivityByNumber(2)
                startSendTimer(false)
                startSendTimer(true)
            } else
            //不是刚生产出来的控制器
            {
                val dialog = CheckPwdDialog(mContext, R.style.dialog_style)
                dialog.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
                dialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                    // Success marks the check done and tells the live-data child to show its data,
                    // but the tab does not change; a second tap then takes the already-checked
                    // branch.
                    override fun onClick(pwd: String) {
                        isCheckedPwd = true
                        LiveDataActivity.getInstance().showDataViewByCheck(true)
                    }

                    // Cancelling leaves the current tab and the checked flag unchanged.
                    override fun onCancel() {

                    }
                })
                dialog.show()
            }
        } else {
            switchActivityByNumber(2)
            startSendTimer(false)
            startSendTimer(true)
        }
    }

    /**
     * 验证密码并进入均衡控制界面
     */
    private fun checkCtrPwdToJunHeng() {
        //如果密码为空
        // Same gate as checkCtrPwdToSetValue, but it leads to page 3 instead of page 2.
        if (DataAnalysisHelper.deviceState.strControlPwd == "******") {
            return
        }
        if (isDeveloperMode) {
            switchActivityByNumber(3)
            startSendTimer(false)
            startSendTimer(true)
            return
        }
        if (!isCheckedPwd) {
            //如果控制器密码是刚生产出来的密码，肯定是123456
            if (DataAnalysisHelper.deviceState.strControlPwd == "123456") {
                switchActivityByNumber(3)
                startSendTimer(false)
                startSendTimer(true)
            } else
            //不是刚生产出来的控制器
            {
                val dialog = CheckPwdDialog(mContext, R.style.dialog_style)
                dialog.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
                dialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                    override fun onClick(pwd: String) {
                        isCheckedPwd = true
                        LiveDataActivity.getInstance().showDataViewByCheck(true)
                    }

                    override fun onCancel() {

                    }
                })
                dialog.show()
            }
        } else {
            switchActivityByNumber(3)
            startSendTimer(false)
            startSendTimer(true)
        }
    }

    /**
     * 按照图标序号选择显示哪一个界面
     */
    private fun switchActivityByNumber(number: Int) {
        // Resets all three icons and labels to the inactive look before the chosen one is
        // highlighted.
        findViewById<ImageView>(R.id.imgIcon1).setImageResource(R.drawable.img_run_false)
        findViewById<ImageView>(R.id.imgIcon2).setImageResource(R.drawable.img_set_false)
        findViewById<ImageView>(R.id.imgIcon3).setImageResource(R.drawable.img_zhudong_junheng_false)
        val tv1 = findViewById<TextView>(R.id.tvItem1)
        tv1.setTextColor(mContext.resources.getColor(R.color.color_hui))
        val tv2 = findViewById<TextView>(R.id.tvItem2)
        tv2.setTextColor(mContext.resources.getColor(R.color.color_hui))
        val tv3 =findViewById<TextView>(R.id.tvItem3)
        tv3.setTextColor(mContext.resources.getColor(R.color.color_hui))
        // Updated before the view swap, so the receiver and the tab guards see the new tab at
        // once.
        nowShowViewNumber = number
        var strClassName = ""
        val intent = Intent()
        //显示点击的信息
        when (number) {
            1 -> {
                intent.setClass(this, LiveDataActivity::class.java)
                strClassName = "LiveDataActivity"
                findViewById<ImageView>(R.id.imgIcon1).setImageResource(R.drawable.img_run_true)
                tv1.setTextColor(mContext.resources.getColor(R.color.color_red))
            }

            2 -> {
                strClassName = "SetValueActivity"
                intent.setClass(this, SetValueActivity::class.java)
                findViewById<ImageView>(R.id.imgIcon2).setImageResource(R.drawable.img_set_true)
                tv2.setTextColor(mContext.resources.getColor(R.color.color_red))
            }
            3 -> {
                strClassName = "ZhuDongJunHengActivity"
                intent.setClass(this, ZhuDongJunHengActivity::class.java)
                findViewById<ImageView>(R.id.imgIcon3).setImageResource(R.drawable.img_zhudong_junheng_true)
                // Tab 3 is highlighted in green, while tabs 1 and 2 use red.
                tv3.setTextColor(mContext.resources.getColor(R.color.color_green))
            }
        }
        oldKeyList.clear()
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // A cached view is reused; otherwise the child is started under the class-name key. Only a
        // non-null view is stored.
        var window = hashMapViews[strClassName]
        if (window == null) {
            window = mactivityManager?.startActivity(strClassName, intent)?.decorView
        }
        if (window != null) {
            hashMapViews.put(strClassName, window)
        }
        // The container holds just one child view at a time, so the old tab's view is detached but
        // stays in the cache.
        findViewById<RelativeLayout>(R.id.container).removeAllViews()
        findViewById<RelativeLayout>(R.id.container).addView(hashMapViews[strClassName],
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
    }

    //广播接收事件
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when {
                //接受到运行数据
                action.equals("BROADCAST_RECVPIPE_TYPE_RUNINFO", true) -> {

                }
                //接受到实时设置信息
                action.equals("BROADCAST_RECVPIPE_TYPE_SETINFO", true) -> {
                    // Only while tab 1 is shown, each settings-info broadcast triggers one read
                    // built from (0, 0x3E).
                    if (nowShowViewNumber == 1) {
                        Log.e("MainControlActivity", "开始查询实时运行数据！！！")
                        val strInfo: String = CreateCtrDataHelper.getReadDataByLocNumber(0, 0x3E)
                        MainBLEListActivity.getInstance().startSendData(strInfo)
                    }
                }
                //接受到旧控制器密码
                action.equals("BROADCAST_RECVPIPE_TYPE_PWD", true) -> {
                }
                //读取实时运行数据超时
                action.equals("BROADCAST_SEND_TIMEOUT", true) -> {
                }
                //反馈的写数据包信息
                action.equals("BROADCAST_SEND_RESULT", true) -> {
                }

            }
        }
    }

    /**
     * 开启定时发数据
     * @param isRun :是否开启定时采点任务
     */
    fun startSendTimer(isRun: Boolean) {
        // Always cancels first, so true restarts polling and false only stops it. Calling true
        // twice leaves one timer, not two.
        timerReadData?.cancel()
        timerReadData = null
        if (isRun) {
            // Sends with delay 0 and period 5000 ms: requests go out at about 0 s, 5 s, 10 s and
            // so on until the next cancel.
            nowReadDataInfo = CreateCtrDataHelper.getReadDataByLocNumber(0x80, 41)
            timerReadData = Timer()
            timerReadData?.schedule(object : TimerTask() {
                override fun run() {
                    Log.e("MainControlActivity", "开始参数设置数据！！！")
                    // Runs on the Timer's own thread, not the main thread.
                    MainBLEListActivity.getInstance().startSendData(nowReadDataInfo)
                }
            }, 0, 5000)
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwards the resume to the hosted child before polling restarts.
        mactivityManager?.dispatchResume()
        startSendTimer(true)
    }

    override fun onPause() {
        super.onPause()
        // Polling stops whenever the activity leaves the foreground and restarts in onResume.
        startSendTimer(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        //取消注册
        EventBus.getDefault().unregister(this)
        // Stops polling so no send is attempted after the device is disconnected below.
        timerReadData?.cancel()
        timerReadData = null
        // Leaving this screen always drops the BLE connection to the selected device.
        ClientManager.getClient().disconnect(MainBLEListActivity.getInstance().nowSelectDevice.address)
        unregisterReceiver(broadcastReceiver)
        // Destroys each child by the same key it was started under, including children whose views
        // are not currently shown.
        for (key in hashMapViews.keys) {
            mactivityManager?.destroyActivity(key, true)
        }
    }

}
