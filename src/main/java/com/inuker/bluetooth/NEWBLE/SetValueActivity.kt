package com.inuker.bluetooth.NEWBLE

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.inuker.bluetooth.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.view.AreaAddWindowHint
import com.inuker.bluetooth.view.CheckPwdDialog

class SetValueActivity {

    /**
     * Closes the loading dialog and shows the upgrade-finished prompt. Confirming the prompt
     * clears the OTA flag and leaves the screen.
     */
    private class OTASucceedRunnable(private val activity: SetValueActivity) : Runnable {
        override fun run() {
            activity.loadingDialog.dismiss()
            AreaAddWindowHint(
                activity.mContext,
                R.style.dialog_style,
                activity.getString(R.string.xitong_tishi2),
                object : AreaAddWindowHint.PeriodListener {
                    override fun refreshListener(string: String) {
                        // The flag is cleared before leaving, so MainControlActivity no longer
                        // treats an upgrade as running.
                        MainControlActivity.getInstance().isOTAing = false
                        activity.onBackPressed()
                    }
                },
                activity.getString(R.string.shengji_wangcheng_liji_chongqi),true
            ).show()
        }
    }

    private class Ui2ClickListener(private val activity: SetValueActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            // An INVISIBLE value label means no device data has arrived yet.
            if (activity.view2.findViewById<TextView>(R.id.tvDianLeiV2).getVisibility() == View.INVISIBLE) {
                // 没数据就不需 允许点击
                return
            }
            // This needs a live MainControlActivity instance, because the !! throws when
            // getInstance() returns null.
            if (MainControlActivity.getInstance()?.isCheckedPwd!!) {
                activity.deviceSelectMenu(view)
            } else {
                val checkPwdDialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
                //弹出输入密码对话框
                checkPwdDialog.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
                checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                    override fun onClick(pwd: String) {
                        // The flag is set once the dialog is confirmed, so later control clicks
                        // skip the password dialog while it stays true.
                        MainControlActivity.getInstance()?.isCheckedPwd = true
                        activity.deviceSelectMenu(view)
                    }

                    // Cancelling drops the action, and nothing is sent.
                    override fun onCancel() {
                    }
                })
                checkPwdDialog.show()
            }
        }
    }

    private class Ui5ClickListener1(private val activity: SetValueActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            var iNowValue = 0
            var strMsg = ""
            // parseBoolean is true only for "true" in any case. An unset or other tag counts as
            // off, so the click turns the switch on.
            val curState = java.lang.Boolean.parseBoolean(v.getTag().toString())
            // Value 1 means turn on and 0 means turn off. It is sent with command 0xa5 here and
            // 0xa6 for the other switch.
            if (curState) {
                // 原状态是 true， 点击后 改为关
                iNowValue = 0
                // The tag is set to the new state so the next click goes the other way.
                activity.view5.findViewById<ImageView>(R.id.imgChongSwitch).tag = false
                strMsg = activity.getString(R.string.queding_tingchong)
            } else {
                // 原状态是 false， 点击后 改为开
                iNowValue = 1
                activity.view5.findViewById<ImageView>(R.id.imgChongSwitch).tag = true
                strMsg = activity.getString(R.string.queding_kaichong)
            }

            if (MainControlActivity.getInstance()?.isCheckedPwd!!) {
                activity.sureCtrAction(0xa5, iNowValue, v, strMsg)
            } else {
                val checkPwdDialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
                //弹出输入密码对话框
                checkPwdDialog.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
                checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                    override fun onClick(pwd: String) {
                        MainControlActivity.getInstance()?.isCheckedPwd = true
                        activity.sureCtrAction(0xa5, iNowValue, v, strMsg)
                    }

                    override fun onCancel() {

                    }
                })
                checkPwdDialog.show()
            }
        }
    }

    private class Ui5ClickListener2(private val activity: SetValueActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            var iNowValue = 0
            var strMsg = ""
            val curState = java.lang.Boolean.parseBoolean(v.getTag().toString())
            if (curState) {
                // 原状态是 true， 点击后 改为关
                iNowValue = 0
                activity.view5.findViewById<ImageView>(R.id.imgFangSwitch).tag = false
                strMsg = activity.getString(R.string.queding_tingfang)
            } else {
                // 原状态是 false， 点击后 改为开
                iNowValue = 1
                activity.findViewById<ImageView>(R.id.imgFangSwitch).tag = true
                strMsg = activity.getString(R.string.queding_kaifang)
            }

            if (MainControlActivity.getInstance()?.isCheckedPwd!!) {
                activity.sureCtrAction(0xa6, iNowValue, v, strMsg)
            } else {
                val checkPwdDialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
                //弹出输入密码对话框
                checkPwdDialog.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
                checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                    override fun onClick(pwd: String) {
                        MainControlActivity.getInstance()?.isCheckedPwd = true
                        activity.sureCtrAction(0xa6, iNowValue, v, strMsg)
                    }

                    override fun onCancel() {

                    }
                })
                checkPwdDialog.show()
            }
        }
    }

    private class Ui5ClickListener4(private val activity: SetValueActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            // Clicks do nothing unless an upgrade is pending.
            if (activity.needOTA) {
                if (MainControlActivity.getInstance()?.isCheckedPwd!!) {
                    activity.startOTA()
                } else {
                    val checkPwdDialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
                    //弹出输入密码对话框
                    checkPwdDialog.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
                    checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                        override fun onClick(pwd: String) {
                            MainControlActivity.getInstance()?.isCheckedPwd = true
                            activity.startOTA()
                        }

                        override fun onCancel() {

                        }
                    })
                    checkPwdDialog.show()
                }
            }
        }
    }

    private class OnSetClickListener5(private val activity: SetValueActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // 按钮的 tag 是十六进制的命令码
            val iTag = v?.tag.toString().toInt(16)
            var iNowValue = 0
            var strMsg = ""
            // Codes other than these three are still sent, but with an empty message and value 0.
            when (iTag) {
                0xF0 -> strMsg = activity.getString(R.string.queding_chongqi)
                0xF2 -> strMsg = activity.getString(R.string.queding_qingling)
                0xF3 -> strMsg = activity.getString(R.string.queding_huifu)
            }
            if (MainControlActivity.getInstance()?.isCheckedPwd!!) {
                activity.sureCtrAction(iTag, iNowValue, v!!, strMsg)
            } else {
                val checkPwdDialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
                //弹出输入密码对话框
                checkPwdDialog.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
                checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                    override fun onClick(pwd: String) {
                        MainControlActivity.getInstance()?.isCheckedPwd = true
                        activity.sureCtrAction(iTag, iNowValue, v!!, strMsg)
                    }

                    override fun onCancel() {

                    }
                })
                checkPwdDialog.show()
            }
        }
    }
}
