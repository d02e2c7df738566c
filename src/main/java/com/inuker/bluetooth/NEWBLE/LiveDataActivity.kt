/*
 * Shows the live run data of the selected Bluetooth device and steps through a chain of device
 * reads driven by broadcasts. A receiver registered in onCreate handles four actions: a run-info
 * broadcast redraws the screen with update() and sends a request built from (169, 32); a version
 * broadcast fills the version labels and sends either (71, 16) or (201, 3); a last-battery
 * broadcast patches cells from 32 upward and sends (201, 3); a password broadcast decides whether
 * the data sections are shown. Every value comes from the shared DataAnalysisHelper.deviceState
 * arrays. The activity publishes itself through a companion field set in onCreate, so
 * getInstance() works only after that point.
 */
package com.inuker.bluetooth.NEWBLE

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ListView

import com.inuker.bluetooth.R
import com.inuker.bluetooth.adapter.AlarmListAdapter
import com.inuker.bluetooth.adapter.DianChiNumberAdapter
import com.inuker.bluetooth.adapter.TemperListAdapter
import com.inuker.bluetooth.circleprogress.utils.MiscUtil
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.view.AlarmInfoView
import kotlinx.android.synthetic.main.activity_live_data.*
import java.util.Locale

class LiveDataActivity : BaseActivity() {


    /**
     * Seeded in initUI with 32 placeholder strings and handed to the cell-voltage grid adapter;
     * temperList below is seeded the same way with 8 entries for the temperature grid.
     */
    var dcList = ArrayList<String>()
    var temperList = ArrayList<String>()

    /**
     * All three adapters are lateinit and are assigned only in initUI, so a broadcast that uses
     * graidAdapter must arrive after onCreate has run.
     */
    lateinit var graidAdapter: DianChiNumberAdapter
    lateinit var graidTemperAdapter : TemperListAdapter
    lateinit var alarmListAdapter: AlarmListAdapter

    /**
     * Registered in bindReceiver for exactly the four actions tested below and unregistered in
     * onDestroy; each branch updates views, so it relies on setContentView having already run.
     */
    var broadcastReceiver: BroadcastReceiver = object :BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            var action = intent.action
            // Broadcasts are acted on only while MainControlActivity is showing view 1. In every
            // other state they are dropped, so no read request is chained.
            if (MainControlActivity.getInstance().nowShowViewNumber == 1) {
                // Actions are compared ignoring case. update() runs first, then both version
                // labels are reset to "--"; they stay that way until the version broadcast answers
                // the request sent here.
                if (action.equals("BROADCAST_RECVPIPE_TYPE_RUNINFO", true)) {
                    update()

                    tvDianChiNumber.text = getString(R.string.dianchi_bianma) + "--"
                    tvAppVersion.text = getString(R.string.ruanjian_banben) + "--"
                    MainBLEListActivity.getInstance().startSendData(CreateCtrDataHelper.getReadDataByLocNumber(169, 32))
                } else if (action.equals("BROADCAST_RECVPIPE_TYPE_VERSION", true)) {
                    tvDianChiNumber.text = getString(R.string.dianchi_bianma) + DataAnalysisHelper.deviceState.strVersionByMachine
                    tvAppVersion.text = getString(R.string.ruanjian_banben) + DataAnalysisHelper.deviceState.strVersionByApplication
                    // Run index 50 holds the cell count that update() also uses to size the cell
                    // grid. Above 32, an extra request with (71, 16) is sent first and its
                    // LAST_BATTERY_V reply sends (201, 3) itself; otherwise (201, 3) is sent
                    // straight away. Example: a count of 40 takes the first path.
                    var iBatteryCount = DataAnalysisHelper.deviceState.contentByteArrayByReadRun[49]
                    if (iBatteryCount > 32) {
                        Log.e("LiveDataActivity", "查询剩余电池的电压数据！！！")
                        MainBLEListActivity.getInstance().startSendData(CreateCtrDataHelper.getReadDataByLocNumber(71, 16))
                    } else {
                        MainBLEListActivity.getInstance().startSendData(CreateCtrDataHelper.getReadDataByLocNumber(201, 3))
                    }
                } else if (action.equals("BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V", true)) {
                    var iBatteryCount = DataAnalysisHelper.deviceState.contentByteArrayByReadRun[49]
                    // Fills grid positions 32 up to count-1 from lastBatteryVArray starting at its
                    // index 0. Example: a count of 40 copies lastBatteryVArray[0..7] into
                    // positions 32..39. With a count of 32 or less the range is empty. The adapter
                    // list must already hold at least count entries, which the update() that ran
                    // on the preceding run-info broadcast arranges.
                    for (i in 32..iBatteryCount - 1) {
                        graidAdapter.getmDataList().set(i, DataAnalysisHelper.deviceState.lastBatteryVArray[i - 32])
                    }
                    graidAdapter.notifyDataSetChanged()

                    MainBLEListActivity.getInstance().startSendData(CreateCtrDataHelper.getReadDataByLocNumber(201, 3))
                } else if (action.equals("BROADCAST_RECVPIPE_TYPE_PWD", true)) {
                    // Developer mode shows every section without any password check. Otherwise the
                    // sections are shown only when the device password equals the literal in the
                    // code or MainControlActivity already has isCheckedPwd set.
                    if (MainControlActivity.getInstance().isDeveloperMode) { //开发者模式
                        showDataViewByCheck(true)
                    } else {
                        if (!(("123456".equals(DataAnalysisHelper.deviceState.strControlPwd) || MainControlActivity.getInstance().isCheckedPwd)))
                        {
                            showDataViewByCheck(false)
                        } else {
                            showDataViewByCheck(true)
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Holds the most recently created instance; it is assigned in onCreate, and reading it
         * before that throws UninitializedPropertyAccessException.
         */
        lateinit var liveDataActivity : LiveDataActivity

        public  fun getInstance(): LiveDataActivity {

            return liveDataActivity

        }
    }

    /**
     * The order matters: the layout must be inflated before initUI touches the synthetic views,
     * and the data sections start hidden until a password broadcast decides whether to show them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_data)

        liveDataActivity = this

        initUI()

        bindReceiver()

        showDataViewByCheck(false)

        CreateCtrDataHelper.getReadDataByLocNumber(0,62)

    }
    private fun bindReceiver() : Unit{

        var filter  = IntentFilter()
        filter.addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO")
        filter.addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V")
        filter.addAction("BROADCAST_RECVPIPE_TYPE_VERSION")
        filter.addAction("BROADCAST_RECVPIPE_TYPE_PWD")
        mContext.registerReceiver(broadcastReceiver, filter)

    }

    private fun initUI(){

        // Tapping either the device name or the back label just finishes the activity, which
        // returns to the screen that opened it.
        tvBLEName.text = MainBLEListActivity.getInstance().nowSelectDevice.getName()

        tvBLEName.setOnClickListener{

            finish()

        }

        tvBackList.setOnClickListener{

            finish()

        }

        // These placeholders fill the grids before the first run-info arrives: temperatures "0" to
        // "70", and below, cells "0" to "310" (i=3 gives "30").
        for (i in 0..7){
            temperList.add((i*10).toString())
        }
        graidTemperAdapter = TemperListAdapter(mContext, temperList)
        gridViewTemper.setAdapter(graidTemperAdapter)

        for (i in 0..31){
            dcList.add((i*10).toString())
        }
        graidAdapter = DianChiNumberAdapter(mContext, dcList)
        gridView.setAdapter(graidAdapter )

        tvZuiGao.setOnClickListener{


        }

        tvZuiDi.setOnClickListener{


        }

        tvPingJun.setOnClickListener{


        }

        tvYaCha.setOnClickListener{


        }

        tvXunHuan.setOnClickListener{


        }

        tvGongLv.setOnClickListener{


        }


    }

    /**
     * Converts raw run and set values into labels, switch images, the alarm list and both grids.
     * It is called only from the run-info branch of the receiver.
     */
    private fun update() : Unit{

        // Example: a raw 875 becomes 87.5, which drives the percentage label, both progress bars
        // and the pointer.
        var iNowValue = (DataAnalysisHelper.deviceState.contentByteArrayByReadRun[42]) / 10.0f
        updateNowValue(iNowValue)
        // The raw current carries an offset of 30000 in 0.1 A steps. Example: 30250 gives 25.0 and
        // 29800 gives -20.0.
        var iDianLiu = (DataAnalysisHelper.deviceState.contentByteArrayByReadRun[41] - 30000) * 0.1
        // Set bytes 12 and 14 are in millivolts and are compared as two-decimal text with a dot,
        // whatever the locale. Example: 3710 gives "3.71".
        var fGDCELL = (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[12]) * 0.001f
        var strGDCell = String.format(Locale.US, "%.2f",fGDCELL)
        var fDDCELL = (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[14]) * 0.001f
        var strDDCell = String.format(Locale.US, "%.2f",fDDCELL)
        // scale the current for two specific cell voltage settings
        if (strGDCell.equals("3.71") && strDDCell.equals("2.71")){
            // Example: 10.0 A becomes 34.72 A here, and 10.0 A becomes 33.7 A on the second pair;
            // any other pair leaves the value unscaled.
            iDianLiu = iDianLiu * 3.472
        }else  if (strGDCell.equals("3.72") && strDDCell.equals("2.72") ){
            iDianLiu = iDianLiu * 3.37
        }

        // Unlike the cell text above, these labels use the default locale, so the decimal
        // separator follows the device language. Example for voltage: 523 at run index 40 gives
        // "52.3V".
        tvDLValue.text = String.format("%.1f",iDianLiu) + "A"
        tvDYValue.text = String.format("%.1f",(DataAnalysisHelper.deviceState.contentByteArrayByReadRun[40]) * 0.1) + "V"

        //CDMOS
        if (DataAnalysisHelper.deviceState.contentByteArrayByReadRun[53] == 1){
            // Only a value of exactly 1 at run index 53 shows the on image, and anything else
            // shows off; indices 54 and 52 below follow the same rule.
            imgCDMOS.setImageResource(R.drawable.img_switch_on)
        }else{
            imgCDMOS.setImageResource(R.drawable.img_switch_off)
        }
        //FDMOS
        if (DataAnalysisHelper.deviceState.contentByteArrayByReadRun[54] == 1){
            imgFDMOS.setImageResource(R.drawable.img_switch_on)
        }else{
            imgFDMOS.setImageResource(R.drawable.img_switch_off)
        }
        //JH
        if (DataAnalysisHelper.deviceState.contentByteArrayByReadRun[52] == 1){
            imgJH.setImageResource(R.drawable.img_switch_on)
        }else{
            imgJH.setImageResource(R.drawable.img_switch_off)
        }

        //最高电压
        var iZuiGao = (DataAnalysisHelper.deviceState.contentByteArrayByReadRun[43]) / 1000.0f
        // Run indices 43, 44, 55 and 56 are all divided by 1000 and shown with three decimals.
        // Example: 3285 gives "3.285v".
        tvZuiGao.text = String.format("%.3f",iZuiGao) + "v"
        //最低电压
        var iZuiDi = (DataAnalysisHelper.deviceState.contentByteArrayByReadRun[44]) / 1000.0f
        tvZuiDi.text = String.format("%.3f",iZuiDi) + "v"

        //平均
        var iPingJun = (DataAnalysisHelper.deviceState.contentByteArrayByReadRun[55]) / 1000.0f
        tvPingJun.text = String.format("%.3f",iPingJun) + "v"
        //压差
        var iYaCha = (DataAnalysisHelper.deviceState.contentByteArrayByReadRun[56]) / 1000.0f
        tvYaCha.text = String.format("%.3f",iYaCha) + "v"

        //充电循环次数
        var iXunHuan = DataAnalysisHelper.deviceState.contentByteArrayByReadRun[51]
        tvXunHuan.text = String.format("%d",iXunHuan) + getString(R.string.ci_shu)

        var iGongLv = DataAnalysisHelper.deviceState.contentByteArrayByReadRun[57]
        // The same division by 1000 applies here. Example: 1500 at run index 57 gives "1.500kw".
        tvGongLv.text = String.format("%.3f",iGongLv / 1000.0f) + "kw"

         //告警信息
        var listAlarmInfo = ArrayList<String>()

        //告警1
        var staAlarm1 = DataAnalysisHelper.deviceState.alarmInfo1
        // Each alarm string is walked from its last character to its first, and each character is
        // passed along with its index; the mapping functions switch on 15 minus that index. In a
        // 16-character string, the last character therefore picks case 0 and the first picks case
        // 15, and messages are listed last-character first. Only the character "0" counts as
        // clear.
        for (i in staAlarm1.length - 1 downTo 0 ){
            listAlarmInfo.addAll(alarmInfoByNumber1(staAlarm1.substring(i,i+1),i))
        }

        //告警2
        var staAlarm2 = DataAnalysisHelper.deviceState.alarmInfo2
        for (i in staAlarm2.length - 1 downTo 0 ){
            listAlarmInfo.addAll(alarmInfoByNumber2(staAlarm2.substring(i,i+1),i))
        }

        //告警3
        var staAlarm3 = DataAnalysisHelper.deviceState.alarmInfo3
        for (i in staAlarm3.length - 1 downTo 0 ){
            listAlarmInfo.addAll(alarmInfoByNumber3(staAlarm3.substring(i,i+1),i))
        }
        //告警4
        var staAlarm4 = DataAnalysisHelper.deviceState.alarmInfo4
        for (i in staAlarm4.length - 1 downTo 0 ){
            listAlarmInfo.addAll(alarmInfoByNumber4(staAlarm4.substring(i,i+1),i))
        }

        // The count covers all four alarm groups together.
        tvAlarmMaxNumber.text = listAlarmInfo.size.toString()

        //告警
        llAlarmInfo.removeAllViews()
        // One AlarmInfoView is created per message, in list order. The container was emptied just
        // above, so repeated updates replace the rows instead of adding to them.
        for (strInfo in listAlarmInfo) {
            var alarmInfoView = AlarmInfoView(mContext)
            alarmInfoView.setAlarmInfo(strInfo)
            llAlarmInfo.addView(alarmInfoView)
        }

        //温度
        var iTemMaxNumber = DataAnalysisHelper.deviceState.contentByteArrayByReadRun[50]
        // The count is capped at the 8 grid slots. Example: 12 shows 8, and a count of 0 or less
        // gives an empty grid. batteryTemperArray must hold at least as many entries as the capped
        // count.
        if (iTemMaxNumber > 8){ //显示前8个
            iTemMaxNumber = 8
        }
        tvTemperMaxNumber.text = iTemMaxNumber.toString()
        var listTemper = ArrayList<String>()
        for (i in 0..iTemMaxNumber - 1){
            listTemper.add(DataAnalysisHelper.deviceState.batteryTemperArray[i])
        }
        graidTemperAdapter.setDataList(listTemper)
        //电池电压数据显示

        var iDianChiNumberMax = DataAnalysisHelper.deviceState.contentByteArrayByReadRun[49]
        tvDianChiMaxNumber.text = iDianChiNumberMax.toString()

        var listVData = ArrayList<String>()
        // Each cell takes its value from batteryVArray when that array is long enough. Otherwise
        // the adapter's current entry at that index is kept, so values patched by LAST_BATTERY_V
        // survive the next run-info. Failing both, "0.00V" is used. Example: with 40 cells, 32
        // voltages and a 32-entry grid, positions 32..39 become "0.00V" until the patch arrives.
        for (i in 0..iDianChiNumberMax - 1){
            if (DataAnalysisHelper.deviceState.batteryVArray.size > i){
                listVData.add(DataAnalysisHelper.deviceState.batteryVArray[i])
            }else{
                if (graidAdapter.getmDataList().size > i ){
                    listVData.add(graidAdapter.getmDataList()[i])
                }else{
                    listVData.add("0.00V")
                }
            }
        }
        graidAdapter.setDataList(listVData)


    }


    /**
     * The pointer angle runs from 45 to 315 degrees. Example: 0 gives 45, 50 gives 180 and 100
     * gives 315. The pointer animates there from its current rotation over 1000 ms.
     */
    private fun updateNowValue(fValue : Float) : Unit{

        tvNowValue.text = MiscUtil.getSOCData(fValue) + "%"

        circle_progress_bar.setValue(fValue)
        dial_progress_bar.setValue(fValue)

        startAnimator(imgZhiZhen.rotation,270 * (fValue / 100.0f)+ 45,1000)

    }

    /**
     * Each frame writes the animated float straight into the pointer's rotation; the cast to Float
     * holds because the animator is built with ofFloat.
     */
    private fun startAnimator(start:Float, end:Float, animTime:Long) {
        var valueAnimator : ValueAnimator = ValueAnimator.ofFloat(start, end)
        valueAnimator.duration = animTime
        valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator) {
                imgZhiZhen.rotation = animation.animatedValue as Float
            }

        })
        valueAnimator.start()
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * measure(0, 0) measures each row with no size constraint. The height is the sum of the row
     * heights plus 10 per row, plus the dividers, another 10 per row, and 20. Example: 3 rows of
     * 50 with divider 2 give 180 + 4 + 30 + 20 = 234. With no adapter the method returns at once;
     * with an empty adapter the height is 20 minus one divider.
     */
    fun setListViewHeightBasedOnChildren(listView: ListView) {
        var listAdapter = listView.adapter ?: return

        var totalHeight = 0
        var count = listAdapter.count
        for (i in 0 .. count - 1) {
            var listItem = listAdapter.getView(i, null, listView)
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight + 10
        }

        var params = listView.layoutParams
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.count - 1) + (listAdapter.count * 10) + 20
        listView.setLayoutParams(params)
    }

    /**
     * Switches the seven top, alarm and battery sections together; GONE also frees their layout
     * space, so hidden sections leave no gap.
     */
    public fun showDataViewByCheck(isShowAll:Boolean){

        if (isShowAll){
            llTopIcon.visibility = View.VISIBLE
            llTopName.visibility = View.VISIBLE
            llTopValue.visibility = View.VISIBLE
            lineAlarmTop.visibility = View.VISIBLE
            llAlarmView.visibility = View.VISIBLE
            lineBatteryTop.visibility = View.VISIBLE
            llBatteryView.visibility = View.VISIBLE
        }else {
            llTopIcon.visibility = View.GONE
            llTopName.visibility = View.GONE
            llTopValue.visibility = View.GONE
            lineAlarmTop.visibility = View.GONE
            llAlarmView.visibility = View.GONE
            lineBatteryTop.visibility = View.GONE
            llBatteryView.visibility = View.GONE
        }
    }

    /**
     * Returns at most one message for one flag character. "0" gives an empty list, and so does any
     * position whose 15-minus-index falls outside the cases. This group and group 3 cover all 16
     * positions of a 16-character string.
     */
    private fun alarmInfoByNumber1(strState:String,iNunber:Int):ArrayList<String>{
        var list  = ArrayList<String>()
        if (strState.equals("0")){
            return list
        }
        when (15 - iNunber){
            0 -> list.add(mContext.getString(R.string.alarm_dianya_guogao1))

            1 -> list.add(mContext.getString(R.string.alarm_dianya_guogao2))

            2 -> list.add(mContext.getString(R.string.alarm_dianya_guodi1))

            3 -> list.add(mContext.getString(R.string.alarm_dianya_guodi2))

            4 -> list.add(mContext.getString(R.string.alarm_zongya_guogao1))

            5 -> list.add(mContext.getString(R.string.alarm_zongya_guogao2))

            6 -> list.add(mContext.getString(R.string.alarm_zongya_guodi1))

            7 -> list.add(mContext.getString(R.string.alarm_zongya_guodi2))

            8 -> list.add(mContext.getString(R.string.alarm_chongwen_guogao1))

            9 -> list.add(mContext.getString(R.string.alarm_chongwen_guogao2))

            10 -> list.add(mContext.getString(R.string.alarm_chongwen_guodi1))

            11 -> list.add(mContext.getString(R.string.alarm_chongwen_guodi2))

            12 -> list.add(mContext.getString(R.string.alarm_fangwen_guogao1))

            13 -> list.add(mContext.getString(R.string.alarm_fangwen_guogao2))

            14 -> list.add(mContext.getString(R.string.alarm_fangwen_guodi1))

            15 -> list.add(mContext.getString(R.string.alarm_fangwen_guodi2))

        }
        return list
    }

    /**
     * Only cases 0 to 11 exist here, so for a 16-character string the first four characters never
     * add a message.
     */
    private fun alarmInfoByNumber2(strState:String,iNunber:Int):ArrayList<String>{
        var list  = ArrayList<String>()
        if (strState.equals("0")){
            return list
        }
        when (15 - iNunber){
            0 -> list.add(mContext.getString(R.string.alarm_chongdian_guoliu1))

            1 -> list.add(mContext.getString(R.string.alarm_chongdian_guoliu2))

            2 -> list.add(mContext.getString(R.string.alarm_fangdian_guoliu1))

            3 -> list.add(mContext.getString(R.string.alarm_fangdian_guoliu2))

            4 -> list.add(mContext.getString(R.string.alarm_soc_guogao1))

            5 -> list.add(mContext.getString(R.string.alarm_soc_guogao2))

            6 -> list.add(mContext.getString(R.string.alarm_soc_guodi1))

            7 -> list.add(mContext.getString(R.string.alarm_soc_guodi2))

            8 -> list.add(mContext.getString(R.string.alarm_yacha_guoda1))

            9 -> list.add(mContext.getString(R.string.alarm_yacha_guoda2))

            10 -> list.add(mContext.getString(R.string.alarm_wencha_guoda1))

            11 -> list.add(mContext.getString(R.string.alarm_wencha_guoda2))

        }
        return list
    }


    private fun alarmInfoByNumber3(strState:String,iNunber:Int):ArrayList<String>{
        var list  = ArrayList<String>()
        if (strState.equals("0")){
            return list
        }
        when (15 - iNunber){
            0 -> list.add(mContext.getString(R.string.alarm_chongmos_guowen))

            1 -> list.add(mContext.getString(R.string.alarm_fangmos_guowen))

            2 -> list.add(mContext.getString(R.string.alarm_chongmos_chuangan))

            3 -> list.add(mContext.getString(R.string.alarm_fangmos_chuangan))

            4 -> list.add(mContext.getString(R.string.alarm_chongmos_zhanlian))

            5 -> list.add(mContext.getString(R.string.alarm_fangmos_zhanlian))

            6 -> list.add(mContext.getString(R.string.alarm_chongmos_duanlu))

            7 -> list.add(mContext.getString(R.string.alarm_fangmos_duanlu))

            8 -> list.add(mContext.getString(R.string.alarm_afe_xinpian))

            9 -> list.add(mContext.getString(R.string.alarm_canji_diaoxian))

            10 -> list.add(mContext.getString(R.string.alarm_danwen_guzhang))

            11 -> list.add(mContext.getString(R.string.alarm_eeprom_guzhang))

            12 -> list.add(mContext.getString(R.string.alarm_rtc_guzhang))

            13 -> list.add(mContext.getString(R.string.alarm_yuchong_shibai))

            14 -> list.add(mContext.getString(R.string.alarm_zhengche_tongxun))

            15 -> list.add(mContext.getString(R.string.alarm_neiwang_tongxun))

        }
        return list
    }


    /**
     * Only cases 0 to 3 exist here, so for a 16-character string only the last four characters can
     * add a message.
     */
    private fun alarmInfoByNumber4(strState:String,iNunber:Int):ArrayList<String>{

        var list  = ArrayList<String>()
        if (strState.equals("0")){
            return list
        }
        when (15 - iNunber){

            0 -> list.add(mContext.getString(R.string.alarm_dianliu_mokuai))

            1 -> list.add(mContext.getString(R.string.alarm_neizongya_mokuai))

            2 -> list.add(mContext.getString(R.string.alarm_duanlu_baohu ))

            3 -> list.add(mContext.getString(R.string.alarm_diya_jinchong))

        }

        return list
    }


    /**
     * Unregistering stops deliveries to a receiver whose branches touch this activity's views.
     */
    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(broadcastReceiver)
    }



}
