/*
 * Shows and edits the active balancing settings of a device over Bluetooth LE. Each parameter row
 * pairs an EditText with a button whose tag holds a hex register address. onClick turns the typed
 * text into a scaled integer, and sendDataByValue writes it, first asking for the control password
 * through CheckPwdDialog unless MainControlActivity already marks it checked. Reading works
 * through broadcasts: the receiver set up in bindReceiver fills the text views from the shared
 * DataAnalysisHelper.deviceState and sends the next read request. Broadcasts are acted on only
 * while MainControlActivity reports view number 3, and the receiver is unregistered in onDestroy.
 */
package com.inuker.bluetooth.NEWBLE

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.inuker.bluetooth.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.view.CheckPwdDialog
import kotlinx.android.synthetic.main.activity_zhudong_junheng.*

class ZhuDongJunHengActivity : BaseActivity(), View.OnClickListener{

    // Hint text built once in initView and shared by all nine input fields; each field gets its
    // own SpannedString copy of it.
    private lateinit var ss: SpannableString

    //设置数据的起始地址
    private val iStartLication : Int = 128

    // The layout is set before initView because initView reaches its views through the synthetic
    // properties of that layout; the receiver is registered last.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zhudong_junheng)
        initView()
        bindReceiver()
    }

    private fun initView() {
        // The true argument makes 12 a size in dip, so hints render smaller than typed text at any
        // screen density.
        val ass = AbsoluteSizeSpan(12, true)
        val str = getString(R.string.qing_shuru)
        ss = SpannableString(str)
        ss.setSpan(ass, 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        edJunHengDianLiu.hint = SpannedString(ss)
        edDianChiChuanShu.hint = SpannedString(ss)
        edFangDianGaoWenBaoHu.hint = SpannedString(ss)
        edFangDianDiWenBaoHu.hint = SpannedString(ss)
        edXiuMianDengDai.hint = SpannedString(ss)
        edJunHengKaiQiYaCha.hint = SpannedString(ss)
        edJunHengKaiQiDianYa.hint = SpannedString(ss)
        edDanTiGuoYa.hint = SpannedString(ss)
        edDanTiQianYa.hint = SpannedString(ss)

        // Each title gets a full-width colon appended to the localized string, except
        // tvJunHengCanShuTitle.
        tvJunHengZhuangTaiTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.junheng_zhuangtai)+"：")
        tvJunHengDianLiuTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.junheng_dianliu)+"：")
        tvJunHengWeiZhiTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.junheng_weizhi)+"：")

        tvJunHengCanShuTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.junheng_canshu))
        tvJunHengDianLiuCSTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.junheng_dianliu)+"：")
        tvDianChiChuanShuCSTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.dianchi_chuanshu_jh)+"：")
        tvFangDianGaoWenBaoHuCSTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.fangdian_gaowen)+"：")
        tvFangDianDiWenBaoHuCSTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.fangdian_diwen)+"：")
        tvXiuMianDengDaiCSTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.xiumian_dengdai)+"：")
        tvJunHengKaiQiYaChaCSTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.junheng_kaicha)+"：")
        tvJunHengKaiQiDianYaCSTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.junheng_kaiya)+"：")
        tvDanTiGuoYaCSTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.danti_guoya)+"：")
        tvDanTiQianYaCSTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.danti_qianya)+"：")
        tvJunHengKaiGuanCSTitle.setText(this@ZhuDongJunHengActivity.getString(R.string.junheng_kaiguan)+"：")

        // All ten controls share this activity as listener; onClick tells them apart by id and
        // reads each one's register address from its tag.
        btnJunHengDianLiu.setOnClickListener(this@ZhuDongJunHengActivity)
        btnDianChiChuanShu.setOnClickListener(this@ZhuDongJunHengActivity)
        btnFangDianGaoWenBaoHu.setOnClickListener(this@ZhuDongJunHengActivity)
        btnFangDianDiWenBaoHu.setOnClickListener(this@ZhuDongJunHengActivity)
        btnXiuMianDengDai.setOnClickListener(this@ZhuDongJunHengActivity)
        btnJunHengKaiQiYaCha.setOnClickListener(this@ZhuDongJunHengActivity)
        btnJunHengKaiQiDianYa.setOnClickListener(this@ZhuDongJunHengActivity)
        btnDanTiGuoYa.setOnClickListener(this@ZhuDongJunHengActivity)
        btnDanTiQianYa.setOnClickListener(this@ZhuDongJunHengActivity)
        imgJunHengKaiGuan.setOnClickListener(this@ZhuDongJunHengActivity)
    }


    // Each input branch reads its EditText, returns early when the text does not parse, and scales
    // the number into the integer unit of the device register. The switch branch takes no input.
    // Every path that does not return ends in one write through sendDataByValue.
    override fun onClick(v: View?) {
        // 控件的tag是十六进制的设置地址
        val iLocation = v?.getTag().toString().toInt(16)
        // The address above is parsed from the tag in radix 16, so a tag "8A" gives 138; iValue is
        // overwritten by whichever branch matches.
        var iValue = 0
        //设定均衡电流，单位A。精度0.1A。
        when (v?.id) {
            com.inuker.bluetooth.lanni.R.id.btnJunHengDianLiu -> {
                val strValue = this@ZhuDongJunHengActivity.findViewById<EditText>(R.id.edJunHengDianLiu).text.toString()
                // An empty field, or one that holds no number, sends nothing. The other cases go on
                // to write.
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                // Current goes in tenths of an amp: 2.5 becomes 25. toInt truncates toward zero,
                // so digits past the first decimal are dropped.
                iValue = (strValue.toFloat()*10).toInt()
            }
            //设定电池串数。 精度1串
            com.inuker.bluetooth.lanni.R.id.btnDianChiChuanShu -> {
                val strValue = this@ZhuDongJunHengActivity.findViewById<EditText>(R.id.edDianChiChuanShu).text.toString()
                // The series count must be a whole number; text such as "16.0" fails toIntOrNull
                // and sends nothing.
                if (strValue.toIntOrNull() == null) {
                    return
                }
                iValue = strValue.toInt()
            }
            //设定放电保护高温。精度1℃，传输数据需要加上40℃在传输，取回的数据需要减去40℃才是真实值。
            com.inuker.bluetooth.lanni.R.id.btnFangDianGaoWenBaoHu -> {
                val strValue = this@ZhuDongJunHengActivity.findViewById<EditText>(R.id.edFangDianGaoWenBaoHu).text.toString()
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                // The +40 offset lets negative temperatures travel as non-negative values: -20
                // becomes 20, and 45.7 becomes 85.7, which truncates to 85. updateJunHengInfo
                // subtracts the same 40 for display.
                iValue = strValue.toFloat().plus(40).toInt()
            }
            //设定放电保护低温(放电允许下限)。精度1℃，传输数据需要加上40℃在传输，取回的数据需要减去40℃才是真实值。
            com.inuker.bluetooth.lanni.R.id.btnFangDianDiWenBaoHu -> {
                val strValue = this@ZhuDongJunHengActivity.findViewById<EditText>(R.id.edFangDianDiWenBaoHu).text.toString()
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                // Same +40 offset as the high-temperature branch; a low limit below zero such as
                // -10 sends 30.
                iValue = strValue.toFloat().plus(40).toInt()
            }
            //设定均衡达到满度时运行的修眠时间。精度1s。
            com.inuker.bluetooth.lanni.R.id.btnXiuMianDengDai -> {
                val strValue = this@ZhuDongJunHengActivity.findViewById<EditText>(R.id.edXiuMianDengDai).text.toString()
                // The sleep time is in whole seconds and is sent unscaled.
                if (strValue.toIntOrNull() == null) {
                    return
                }
                iValue = strValue.toInt()
            }
            //设定开始均衡时的压差。精度 1mV。
            com.inuker.bluetooth.lanni.R.id.btnJunHengKaiQiYaCha -> {
                val strValue = this@ZhuDongJunHengActivity.findViewById<EditText>(R.id.edJunHengKaiQiYaCha).text.toString()
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                // Volts typed here are sent as millivolts: 0.5 becomes 500.
                iValue = (strValue.toFloat()*1000).toInt()
            }
            //设定开始均衡时的最低单体电压。精度 1mV。
            com.inuker.bluetooth.lanni.R.id.btnJunHengKaiQiDianYa -> {
                val strValue = this@ZhuDongJunHengActivity.findViewById<EditText>(R.id.edJunHengKaiQiDianYa).text.toString()
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                // Same volts-to-millivolts scaling as the branches around it, e.g. 3 becomes 3000.
                iValue = (strValue.toFloat()*1000).toInt()
            }
            //设定单体过压值。精度 1mV。
            com.inuker.bluetooth.lanni.R.id.btnDanTiGuoYa -> {
                val strValue = this@ZhuDongJunHengActivity.findViewById<EditText>(R.id.edDanTiGuoYa).text.toString()
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                iValue = (strValue.toFloat()*1000).toInt()
            }
            //设定单体欠压值。精度 1mV。
            com.inuker.bluetooth.lanni.R.id.btnDanTiQianYa -> {
                val strValue = this@ZhuDongJunHengActivity.findViewById<EditText>(R.id.edDanTiQianYa).text.toString()
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                iValue = (strValue.toFloat()*1000).toInt()
            }
            //均衡总开关。1打开均衡，0关闭均衡。
            com.inuker.bluetooth.lanni.R.id.imgJunHengKaiGuan -> iValue = if (DataAnalysisHelper.deviceState.isJunHengKaiGuanValue) 0 else 1
        }
        // This line is reached only after a branch has accepted its input. The view is passed on
        // so the keyboard can be hidden through its window.
        sendDataByValue(iLocation, iValue, v!!)
    }

    // Both paths build the same write frame from the address and value and hand it to
    // MainBLEListActivity; they differ only in whether the password dialog comes first.
    private fun sendDataByValue(iLocation: Int, iValue: Int, view: View) {
        // isCheckedPwd is held on the MainControlActivity instance, so after one confirmed dialog
        // later writes skip the dialog.
        if (MainControlActivity.getInstance().isCheckedPwd) {
            hideInputMethodManager(view)
            val setBytesArray = CreateCtrDataHelper.getWriteDataByLocNumber(iLocation, iValue)
            MainBLEListActivity.getInstance().startSetData(setBytesArray)
        } else {
            val md = CheckPwdDialog(mContext, R.style.dialog_style)
            // The dialog is given the control password last read into deviceState.
            md.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
            md.setOnClickListener(object : CheckPwdDialog.onClickListener {
                override fun onClick(strPwd: String?) {
                    // The strPwd argument is not used here. Reaching this callback marks the
                    // password as checked and then sends the address and value captured from the
                    // outer call.
                    MainControlActivity.getInstance().isCheckedPwd = true
                    hideInputMethodManager(view)
                    val setBytesArray = CreateCtrDataHelper.getWriteDataByLocNumber(iLocation, iValue)
                    MainBLEListActivity.getInstance().startSetData(setBytesArray)
                }

                // Cancelling drops the write, and isCheckedPwd stays false, so the next write asks
                // again.
                override fun onCancel() {
                }
            })
            md.show()
        }
    }

    // Registers on mContext for three actions; onDestroy unregisters the same receiver object.
    private fun bindReceiver() {
        val filter = IntentFilter()
        filter.addAction("BROADCAST_RECVPIPE_TYPE_SETINFO")
        filter.addAction("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE")
        filter.addAction("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET")
        mContext.registerReceiver(broadcastReceiver, filter)
    }

    // Kept as a field so that the same instance is both registered and unregistered.
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Broadcasts that arrive while another view number is shown are ignored entirely,
            // which also stops the chain of read requests below.
            if(MainControlActivity.getInstance().nowShowViewNumber==3){
                // Actions are compared ignoring case. Reads are chained: the SETINFO branch
                // requests location 0x3E, the state branch requests 0xCC, and the settings branch
                // sends nothing, so one broadcast triggers at most one further read.
                when {
                    action.equals("BROADCAST_RECVPIPE_TYPE_SETINFO", true) -> {
                        updateJunHengInfo()
                        Log.e("MainControlActivity", "查询均衡状态！！！")
                        val sendBytes = CreateCtrDataHelper.getReadDataByLocNumber(0x3E, 4)
                        MainBLEListActivity.getInstance().startSendData(sendBytes)
                    }
                    action.equals("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE", true) -> {
                        updateJunHengState()
                        Log.e("MainControlActivity", "查询均衡参数！！！")
                        val sendBytes = CreateCtrDataHelper.getReadDataByLocNumber(0xCC, 5)
                        MainBLEListActivity.getInstance().startSendData(sendBytes)
                    }
                    action.equals("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET", true) -> {
                        updateJunHengValueState()
                    }
                }
            }
        }
    }

    // Each value sits at its register address minus iStartLication (128): 0x8A gives index 10,
    // 0x8C gives 12 and 0xA3 gives 35. Voltages are stored in millivolts and shown as volts with
    // two decimals, so 4200 becomes "4.20V".
    private fun updateJunHengInfo() {
        this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvXiuMianDengDai).text = DataAnalysisHelper.deviceState.contentByteArrayByReadSet[0x8A-iStartLication].toString()+"S"

        val dantiguoya = "%.2f".format(DataAnalysisHelper.deviceState.contentByteArrayByReadSet[0x8C-iStartLication].toFloat() * 0.001f)
        this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvDanTiGuoYa).text = dantiguoya+"V"

        val dantiqianya = "%.2f".format(DataAnalysisHelper.deviceState.contentByteArrayByReadSet[0x8E-iStartLication].toFloat() * 0.001f)
        this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvDanTiQianYa).text = dantiqianya+"V"

        // Temperatures undo the +40 offset added in onClick, so a stored 65 shows as 25℃.
        this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvFangDianGaoWenBaoHu).text = (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[0x9C-iStartLication]-40).toString()+"℃"
        this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvFangDianDiWenBaoHu).text = (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[0x9E-iStartLication]-40).toString()+"℃"

        val junhengkaiqidianya = "%.2f".format(DataAnalysisHelper.deviceState.contentByteArrayByReadSet[0xA3-iStartLication].toFloat() * 0.001f)
        this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvJunHengKaiQiDianYa).text = junhengkaiqidianya+"V"

        val junhengkaiqiyacha = "%.2f".format(DataAnalysisHelper.deviceState.contentByteArrayByReadSet[0xA4-iStartLication].toFloat() * 0.001f)
        this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvJunHengKaiQiYaCha).text = junhengkaiqiyacha+"V"

    }

    // The label defaults to OFF and changes to ON only when isJunHengOpen is set, so a stale ON
    // never remains after the state turns off.
    private fun updateJunHengState() {
        this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvJunHengZhuangTaiState).text = "OFF"
        if(DataAnalysisHelper.deviceState.isJunHengOpen){
            this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvJunHengZhuangTaiState).text = "ON"
        }

        // Current is shown with one decimal, so 1.5 gives "1.5A"; the position is shown as the raw
        // integer.
        this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvJunHengDianLiuState).text = String.format("%.1f", DataAnalysisHelper.deviceState.fJunHengDianLiu)+"A"
        this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvJunHengWeiZhiState).text = DataAnalysisHelper.deviceState.iJunHengWeiZhi.toString()
    }

    // Besides the series count and current, this keeps the switch image in line with
    // isJunHengKaiGuanValue. onClick inverts that same flag, so a tap sends the opposite of what
    // the image shows.
    private fun updateJunHengValueState() {
        this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvDianChiChuanShu).text = DataAnalysisHelper.deviceState.iChuanShuValue.toString()
        this@ZhuDongJunHengActivity.findViewById<TextView>(R.id.tvJunHengDianLiu).text = DataAnalysisHelper.deviceState.fJunHengDianLiuValue.toString()+"A"
        if(DataAnalysisHelper.deviceState.isJunHengKaiGuanValue){
            this@ZhuDongJunHengActivity.findViewById<ImageView>(R.id.imgJunHengKaiGuan).setImageResource(R.drawable.img_switch_open)
        } else {
            this@ZhuDongJunHengActivity.findViewById<ImageView>(R.id.imgJunHengKaiGuan).setImageResource(R.drawable.img_switch_close)
        }
    }


    //**********************收起软键盘*************************/
    fun hideInputMethodManager(view: View) {
        // Uses the tapped view's context and window token, which closes the keyboard for that
        // window; flag 0 adds no extra hide conditions.
        val manager = view.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // Unregistering stops the receiver from writing into the views of a destroyed activity.
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
    }
}
