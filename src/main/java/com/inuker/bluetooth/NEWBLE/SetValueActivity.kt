/*
 * Lets the user read and change a connected device's settings across five swipeable pages, and
 * runs a firmware upgrade from the fifth page. Each Set button on the first four pages carries a
 * hex tag naming a device location. Its click listener parses the matching EditText, scales or
 * offsets the number, and passes location and value to sendDataByValue. That method asks for the
 * control password first unless MainControlActivity already marks it checked. Readback goes the
 * other way: broadcasts trigger the updatePageNByData methods, which undo the same scaling on
 * entries of DataAnalysisHelper.deviceState.contentByteArrayByReadSet, indexed by location minus
 * 128. The upgrade runs GetOTAAddrThread and then SendOTAFileThread; the receiver feeds both of
 * them device replies, and both report back through handler messages.
 */
package com.inuker.bluetooth.NEWBLE

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.ViewPager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.inuker.bluetooth.R
import com.inuker.bluetooth.adapter.MyPagerAdapter
import com.inuker.bluetooth.circleprogress.utils.MiscUtil
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.otaHelp.GetOTAAddrThread
import com.inuker.bluetooth.otaHelp.SendOTAFileThread
import com.inuker.bluetooth.otaHelp.WriterOperation
import com.inuker.bluetooth.view.AddMenuWindowDialog
import com.inuker.bluetooth.view.AreaAddWindowHint
import com.inuker.bluetooth.view.CheckPwdDialog

import java.io.File

/**
 * Owns five pager pages that initUI inflates once. Every later lookup of a value field or Set
 * button goes through view1 to view5, so those fields must be assigned before initUI1 to initUI5,
 * the receiver or any listener touches them.
 */
class SetValueActivity : BaseActivity() {
    /**
     * Page 2 root; BatteryTypeClickListener reads it to test whether a battery type is currently
     * shown.
     */
    private lateinit var view2: View
    /**
     * Page 5 root; the charge and discharge switch listeners also reach into it to flip the switch
     * tags.
     */
    private lateinit var view5: View
    /**
     * Created on the first sureCtrAction call and reused afterwards. Each confirmation replaces
     * the message text and the listener on this same dialog instance.
     */
    lateinit var areaAddWindowHint: AreaAddWindowHint

    /**
     * Set by initUI5 when the firmware reads below 2.1.4 or has an unrecognized header. Nothing in
     * this class sets it back to false, so once true it stays true for this activity.
     * UpgradeClickListener ignores taps while it is false.
     */
    private var needOTA = false
    private lateinit var  view1: View
    private lateinit var  view3: View
    private lateinit var  view4: View
    /**
     * Pages in ViewPager order. Index i here matches titleList[i], lineList[i] and the position
     * passed to onPageSelected, so all three lists must be filled in the same order.
     */
    private var pagerList = ArrayList<View>()
    private var titleList = ArrayList<TextView>()
    /**
     * Underline bars, one per title; only the selected page's bar gets a white background.
     */
    private var lineList = ArrayList<TextView>()
    /**
     * Current page index, updated by onPageSelected. The SETI_RESULT broadcast uses it to refresh
     * only the page in view.
     */
    private var iNowSelectPager = 0
    /**
     * Offset between device locations and indexes into contentByteArrayByReadSet. For example,
     * location 140 reads entry 140 - 128 = 12, and location 128 reads entry 0.
     */
    private val iStartLication = 128
    /**
     * Hint text with a 12 dp size span, built in onCreate before the initUI methods copy it into
     * every EditText hint.
     */
    private lateinit var ss: SpannableString
    private val pageChange = object : ViewPager.OnPageChangeListener{
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        // First resets every title colour and underline, then colours the one at position. Without
        // the reset, the previously selected tab would stay highlighted.
        override fun onPageSelected(position: Int) {
            Log.e("界面切换", " 界面选择：" + position)
            iNowSelectPager = position
            for (tv in titleList) {
                tv.setTextColor(mContext.resources.getColor(R.color.edit_border_color))
            }
            for (tv in lineList) {
                tv.setBackgroundColor(mContext.resources.getColor(R.color.transparent_background))
            }
            titleList[position].setTextColor(mContext.resources.getColor(R.color.color_white))
            lineList[position].setBackgroundColor(mContext.resources.getColor(R.color.color_white))
        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    }


  private val onSetClickListener1 = object : View.OnClickListener{
        override fun onClick(v: View?) {
            // The Set button's tag is parsed as hexadecimal to get the device location; for
            // example, a tag of "8C" gives 140.
            val iLoc = v?.tag.toString().toInt(16)
            var iValue = 0

            when(v?.id){
                R.id.tvDanGuoS1 ->{
                   val tv = findViewById<EditText>(R.id.tvDanGuoE1)
                    val inputS = tv.text.toString()
                    // Empty or non-numeric input returns here without sending anything and without
                    // any password prompt.
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    // Volts are sent in thousandths and truncated toward zero: "3.5" becomes 3500,
                    // which updatePage1ByData reads back as 3500 * 0.001 = 3.5.
                    iValue = (inputS.toFloat()*1000).toInt()
                }
                R.id.tvDanQianS1 -> {
                    val tv = findViewById<EditText>(R.id.tvDanQianE1)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()*1000).toInt()
                }

                R.id.tvZongGuoS1->{
                    val tv = findViewById<EditText>(R.id.tvZongGuoE1)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    // Scaled by 10 rather than 1000: "52.5" becomes 525, and the readback
                    // multiplies by 0.1.
                    iValue = (inputS.toFloat()*10).toInt()
                }

                R.id.tvZongQianS1 ->{
                    val tv = findViewById<EditText>(R.id.tvZongQianE1)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()*10).toInt()
                }

               // Thousandths like the per-cell fields; updatePage1ByData reads this one back from
               // location 160.
               R.id.tvYaChaS1 ->{
                   val tv = findViewById<EditText>(R.id.tvYaChaE1)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()*1000).toInt()
                }
               R.id.tvChongGuoS1 ->{
                   val tv = findViewById<EditText>(R.id.tvChongGuoE1)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    // Stored as an offset below 3000: entering 50 sends (3000 - 50) * 10 = 29500.
                    // The readback computes 29500 * 0.1 - 3000 = -50 and shows its absolute value,
                    // 50.0A.
                    iValue = ((3000-inputS.toFloat())*10).toInt()
                }
                R.id.tvFangGuoS1 ->{
                   val tv = findViewById<EditText>(R.id.tvFangGuoE1)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    // Stored as an offset above 3000: entering 100 sends (3000 + 100) * 10 =
                    // 31000, which reads back as 3100 - 3000 = 100.0A. Because the readback takes
                    // an absolute value, the sign of the difference is not shown.
                    iValue = ((3000+inputS.toFloat())*10).toInt()
                }
            }

            // The view is passed on so that sendDataByValue can hide the soft keyboard using this
            // view's window token.
            sendDataByValue(iLoc,iValue,v!!)
        }
    }

    private val onSetClickListener2 = object : View.OnClickListener{
        override fun onClick(v: View?) {
            // Same hex-tag location lookup as onSetClickListener1, used for the page 2 buttons.
            val iLoc = v?.tag.toString().toInt(16)
            var iValue = 0

            when(v?.id){
               R.id.tvERongS2  ->{
                   val tv = findViewById<EditText>(R.id.tvERongE2)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    // Tenths: 20.5 becomes 205, which updatePage2ByData shows back with one
                    // decimal and the suffix AH.
                    iValue = (inputS.toFloat()*10).toInt()
                }

               R.id.tvDanJiS2 ->{
                   val tv = findViewById<EditText>(R.id.tvDanJiE2)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()*1000).toInt()
                }
                R.id.tvXiuDengS2 ->{
                   val tv = findViewById<EditText>(R.id.tvXiuDengE2)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    // Whole number with the fraction dropped, so 12.9 sends 12. The readback
                    // prints the raw entry followed by S.
                    iValue = (inputS.toFloat()).toInt()
                }

                R.id.tvSOCS2->{
                    val tv = findViewById<EditText>(R.id.tvSOCE2)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    // Tenths: 85.5 sends 855, which reads back as 855 * 0.1 with a percent sign.
                    iValue = (inputS.toFloat()*10).toInt()
                }

                R.id.tvJunYaS2 ->{
                    val tv = findViewById<EditText>(R.id.tvJunYaE2)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    // Thousandths, matching the 0.001 factor updatePage2ByData applies to location
                    // 163.
                    iValue = (inputS.toFloat()*1000).toInt()
                }

                R.id.tvJunChaS2 ->{
                    val tv = findViewById<EditText>(R.id.tvJunChaE2)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()*1000).toInt()
                }


            }

            sendDataByValue(iLoc,iValue,v!!)
        }
    }

    private val onSetClickListener3 = object : View.OnClickListener{
        override fun onClick(v: View?) {
            val iLoc = v?.tag.toString().toInt(16)
            var iValue = 0

            when(v?.id){
               R.id.tvCaiDanS3  ->{
                   val tv = findViewById<EditText>(R.id.tvCaiDanE3)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    // All seven page 3 fields send the number with its fraction dropped and no
                    // scaling. updatePage3ByData prints the raw entries unchanged.
                    iValue = (inputS.toFloat()).toInt()
                }

                R.id.tvCaiDan1S3 ->{
                   val tv = findViewById<EditText>(R.id.tvCaiDan1E3)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()).toInt()
                }
                R.id.tvCaiDan2S3 ->{
                   val tv = findViewById<EditText>(R.id.tvCaiDan2E3)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()).toInt()
                }

                R.id.tvCaiDan3S3->{
                    val tv = findViewById<EditText>(R.id.tvCaiDan3E3)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()).toInt()
                }

                R.id.tvCaiWen1S3 ->{
                    val tv = findViewById<EditText>(R.id.tvCaiWen1E3)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()).toInt()
                }

                R.id.tvCaiWen2S3 ->{
                    val tv = findViewById<EditText>(R.id.tvCaiWen2E3)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()).toInt()
                }

                R.id.tvCaiWen3S3 ->{
                    val tv = findViewById<EditText>(R.id.tvCaiWen3E3)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()).toInt()
                }


            }
            sendDataByValue(iLoc,iValue,v!!)
        }
    }


    private val onSetClickListener4 = object : View.OnClickListener{
        override fun onClick(v: View?) {
            val iLoc = v?.tag.toString().toInt(16)
            var iValue = 0

            when(v?.id){
               R.id.tvChongGaoS4  ->{
                   val tv = findViewById<EditText>(R.id.tvChongGaoE4)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    // Temperatures are sent with 40 added: 45 becomes 85, and updatePage4ByData
                    // shows 85 - 40 = 45℃. Truncation happens after adding, so -10.5 becomes 29.5,
                    // then 29, and reads back as -11℃.
                    iValue = (inputS.toFloat()+40).toInt()
                }

               R.id.tvChongDiS4 ->{
                   val tv = findViewById<EditText>(R.id.tvChongDiE4)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()+40).toInt()
                }
                R.id.tvFangGaoS4 ->{
                   val tv = findViewById<EditText>(R.id.tvFangGaoE4)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()+40).toInt()
                }

               R.id.tvFangDiS4 ->{
                   val tv = findViewById<EditText>(R.id.tvFangDiE4)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()+40).toInt()
                }

                R.id.tvWenChaS4 ->{
                   val tv = findViewById<EditText>(R.id.tvWenChaE4)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    // Unlike the other page 4 fields, this one gets no +40 offset, which matches
                    // its readback that subtracts nothing.
                    iValue = inputS.toFloat().toInt()
                }

                R.id.tvGongWenS4 ->{
                   val tv = findViewById<EditText>(R.id.tvGongWenE4)
                    val inputS = tv.text.toString()
                    if (inputS.toFloatOrNull() == null) {
                        return
                    }
                    iValue = (inputS.toFloat()+40).toInt()
                }
            }
            sendDataByValue(iLoc,iValue,v!!)
        }
    }


    private val onSetClickListener5 = object : View.OnClickListener{
        override fun onClick(v: View) {
            // Two of the page 5 actions go through sureCtrAction's confirmation with a fixed
            // location and value. The third opens HuiFuDialog and sends nothing here.
            when(v.id){
                R.id.llChongQi ->{
                    // Sends value 0x51 to location 0xF0. Because the location is 0xF0,
                    // sureCtrAction also finishes MainControlActivity after the send call.
                    sureCtrAction(0xF0,0x51,v,getString(R.string.queding_chongqi_yiyemian))
                }

                R.id.llHuiFu ->{
                    val starter = Intent(v.context, HuiFuDialog::class.java)
                    startActivity(starter)
                }

                R.id.llGuiLing ->{
                    sureCtrAction(0xF1,0x5F,v,getString(R.string.queding_guiling_yiyemian))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_value)
        // With dip set to true, the span sizes the hint at 12 density-independent pixels.
        val span1 = AbsoluteSizeSpan(12,true)
         ss = SpannableString(getString(R.string.qing_shuru))
        ss.setSpan(span1, 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // initUI must run first because it inflates view1 to view5, which the lateinit fields need
        // before initUI1 to initUI5 read them. bindReceiver comes last, so the receiver is
        // registered only once every page is wired.
        initUI()
        initUI1()
        initUI2()
        initUI3()
        initUI4()
        initUI5()
        bindReceiver()
    }

    /**
     * Listens for settings data, settings-write results, version queries and OTA replies;
     * onDestroy unregisters it.
     */
    private fun bindReceiver(){
        val intentFilter = IntentFilter()
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETINFO")
        intentFilter.addAction("BROADCAST_QUERY_VERSIONS")
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETI_RESULT")
        intentFilter.addAction("BROADCAST_OTA")
        mContext.registerReceiver(broadcastReceiver,intentFilter)
    }

    /**
     * Builds the tab bar and the pager. Titles and lines are added in page order because
     * onPageSelected indexes them by position.
     */
    private fun initUI() {
        titleList.add(findViewById<TextView>(R.id.tvTitle1))
        titleList.add(findViewById<TextView>(R.id.tvTitle2))
        titleList.add(findViewById<TextView>(R.id.tvTitle3))
        titleList.add(findViewById<TextView>(R.id.tvTitle4))
        titleList.add(findViewById<TextView>(R.id.tvTitle5))

        lineList.add(findViewById<TextView>(R.id.line1))
        lineList.add(findViewById<TextView>(R.id.line2))
        lineList.add(findViewById<TextView>(R.id.line3))
        lineList.add(findViewById<TextView>(R.id.line4))
        lineList.add(findViewById<TextView>(R.id.line5))

        view1 = layoutInflater.inflate(R.layout.pager_1,null)
        view2 = layoutInflater.inflate(R.layout.pager_2,null)
        view3 = layoutInflater.inflate(R.layout.pager_3,null)
        view4 = layoutInflater.inflate(R.layout.pager_4,null)
        view5 = layoutInflater.inflate(R.layout.pager_5,null)
        pagerList.add(view1)
        pagerList.add(view2)
        pagerList.add(view3)
        pagerList.add(view4)
        pagerList.add(view5)
        // MyPagerAdapter receives the five inflated pages; the pager is looked up again by id for
        // each call.
        findViewById<ViewPager>(R.id.viewPager).adapter = MyPagerAdapter(pagerList)
        findViewById<ViewPager>(R.id.viewPager).setOnPageChangeListener(pageChange)
        // Starts on iNowSelectPager, which is 0 when the activity is first created.
        findViewById<ViewPager>(R.id.viewPager).currentItem = iNowSelectPager
        for (tv in titleList) {
            tv.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    // Each title's tag holds its page index in decimal, unlike the hex tags on the
                    // Set buttons. Moving the pager then fires onPageSelected, which recolours the
                    // tabs.
                    val iIndex =  Integer.parseInt(v.tag.toString())
                    findViewById<ViewPager>(R.id.viewPager).currentItem = iIndex
                }
            })
        }


    }

    /**
     * Wires page 1's seven Set buttons to one shared listener that tells them apart by view id.
     * Each EditText gets its own SpannedString copy of the hint.
     */
    private fun initUI1() {
        view1.findViewById<TextView>(R.id.tvDanGuoS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvDanQianS1).setOnClickListener(onSetClickListener1)

        view1.findViewById<TextView>(R.id.tvZongGuoS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvZongQianS1).setOnClickListener(onSetClickListener1)

        view1.findViewById<TextView>(R.id.tvYaChaS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvChongGuoS1).setOnClickListener(onSetClickListener1)

        view1.findViewById<TextView>(R.id.tvFangGuoS1).setOnClickListener(onSetClickListener1)

        view1.findViewById<EditText>(R.id.tvDanGuoE1).hint =
                SpannedString(ss)
        view1.findViewById<EditText>(R.id.tvDanQianE1).hint =
                SpannedString(ss)
        view1.findViewById<EditText>(R.id.tvZongGuoE1).hint =
                SpannedString(ss)
        view1.findViewById<EditText>(R.id.tvZongQianE1).hint =
                SpannedString(ss)
        view1.findViewById<EditText>(R.id.tvYaChaE1).hint =
                SpannedString(ss)
        view1.findViewById<EditText>(R.id.tvChongGuoE1).hint =
                SpannedString(ss)
        view1.findViewById<EditText>(R.id.tvFangGuoE1).hint =
                SpannedString(ss)
    }

    private fun initUI2() {
        // The battery type field opens a selection menu instead of reading an EditText; see
        // BatteryTypeClickListener.
        view2.findViewById<TextView>(R.id.tvSelectDianChi).setOnClickListener(BatteryTypeClickListener(this))
        view2.findViewById<TextView>(R.id.tvERongS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvDanJiS2).setOnClickListener(onSetClickListener2)

        view2.findViewById<TextView>(R.id.tvXiuDengS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvSOCS2).setOnClickListener(onSetClickListener2)

        view2.findViewById<TextView>(R.id.tvJunYaS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvJunChaS2).setOnClickListener(onSetClickListener2)

        view2.findViewById<EditText>(R.id.tvERongE2).hint =
                SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvDanJiE2).hint =
                SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvXiuDengE2).hint =
                SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvSOCE2).hint =
                SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvJunYaE2).hint =
                SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvJunChaE2).hint =
                SpannedString(ss)
    }

    /**
     * Page 3 wiring; every field here sends an unscaled whole number.
     */
    private fun initUI3() {
        view3.findViewById<TextView>(R.id.tvCaiDanS3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiDan1S3).setOnClickListener(onSetClickListener3)

        view3.findViewById<TextView>(R.id.tvCaiDan2S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiDan3S3).setOnClickListener(onSetClickListener3)

        view3.findViewById<TextView>(R.id.tvCaiWen1S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiWen2S3).setOnClickListener(onSetClickListener3)

        view3.findViewById<TextView>(R.id.tvCaiWen3S3).setOnClickListener(onSetClickListener3)

        view3.findViewById<EditText>(R.id.tvCaiDanE3).hint =
                SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiDan1E3).hint =
                SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiDan2E3).hint =
                SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiDan3E3).hint =
                SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiWen1E3).hint =
                SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiWen2E3).hint =
                SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiWen3E3).hint =
                SpannedString(ss)
    }

    /**
     * Page 4 wiring; all but one of its temperature fields use the 40-degree offset.
     */
    private fun initUI4() {
        view4.findViewById<TextView>(R.id.tvChongGaoS4).setOnClickListener(onSetClickListener4)
        view4.findViewById<TextView>(R.id.tvChongDiS4).setOnClickListener(onSetClickListener4)

        view4.findViewById<TextView>(R.id.tvFangGaoS4).setOnClickListener(onSetClickListener4)
        view4.findViewById<TextView>(R.id.tvFangDiS4).setOnClickListener(onSetClickListener4)

        view4.findViewById<TextView>(R.id.tvWenChaS4).setOnClickListener(onSetClickListener4)
        view4.findViewById<TextView>(R.id.tvGongWenS4).setOnClickListener(onSetClickListener4)


        view4.findViewById<EditText>(R.id.tvChongGaoE4).hint =
                SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvChongDiE4).hint =
                SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvFangGaoE4).hint =
                SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvFangDiE4).hint =
                SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvWenChaE4).hint =
                SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvGongWenE4).hint =
                SpannedString(ss)
    }

    /**
     * The BROADCAST_QUERY_VERSIONS branch calls this again, so it runs more than once.
     * setOnClickListener replaces the previous listener rather than adding another.
     */
    private fun initUI5() {

        // The versions row is visible only when MainBLEListActivity flags the device as isB40.
        if (MainBLEListActivity.getInstance().isB40) {
            view5.findViewById<RelativeLayout>(R.id.rlVersions).visibility = View.VISIBLE
        } else {
            view5.findViewById<RelativeLayout>(R.id.rlVersions).visibility = View.GONE
        }
        // A versions string of 16 characters or fewer leaves the version text, the red dot and
        // needOTA untouched.
        if (MainBLEListActivity.getInstance().nowSelectDevice.versions.length > 16) {
            val strVersionHead = MainBLEListActivity.getInstance().nowSelectDevice.versions.substring(6, 10)
            // Characters 6 to 9 must read 04FF, compared ignoring case. Any other header marks the
            // firmware as upgradable without parsing a number.
            if (strVersionHead.equals("04FF",true)) {
                // major, minor and patch are two hex digits each
                val iVersions =  MainBLEListActivity.getInstance().nowSelectDevice.versions.substring(10, 16)
                // An upgrade is needed below 2.1.4. Versions 1.x.x, 2.0.x and 2.1.0 to 2.1.3 set
                // needOTA, while 2.1.4, 2.2.0 and 3.0.0 do not. For example, the digits 020103
                // parse to 2.1.3 and set it.
                if (iVersions.substring(0, 2).toInt(16) < 2) {
                    needOTA = true
                } else {
                    if (iVersions.substring(0, 2).toInt(16) == 2) {
                        if ((iVersions.substring(2, 4).toInt(16) < 1)) {
                            needOTA = true
                        }
                    }
                    if (iVersions.substring(0, 2).toInt(16) == 2) {
                        if ((iVersions.substring(2, 4).toInt(16) == 1)) {
                            if (iVersions.substring(4, 6).toInt(16) < 4) {
                                needOTA = true
                            }
                        }
                    }
                }

                // Both branches print each hex pair as a decimal number, so 0A0B0C appears as
                // 10.11.12. The upgradable case appends the ke_shengji string and shows the red
                // dot.
                if (needOTA) {
                    view5.findViewById<TextView>(R.id.tvVersions).text =
                            iVersions.substring(0, 2).toInt(16).toString() + "." + iVersions.substring(
                                    2,
                                    4
                            ).toInt(16) + "." + iVersions.substring(
                                    4,
                                    6
                            ).toInt(16) +getString(R.string.ke_shengji)
                    view5.findViewById<ImageView>(R.id.imgRed).visibility = View.VISIBLE
                } else {
                    view5.findViewById<TextView>(R.id.tvVersions).text =
                            iVersions.substring(0, 2).toInt(16).toString() + "." + iVersions.substring(
                                    2,
                                    4
                            ).toInt(16) + "." + iVersions.substring(
                                    4,
                                    6
                            ).toInt(16)
                    view5.findViewById<ImageView>(R.id.imgRed).visibility = View.GONE
                }
            } else {
                view5.findViewById<TextView>(R.id.tvVersions).text = getString(R.string.ke_shengji)
                view5.findViewById<ImageView>(R.id.imgRed).visibility = View.VISIBLE
                needOTA = true
            }
        }

        // These listeners read and flip the Boolean tags that updatePage5ByData stores on the two
        // switch images.
        view5.findViewById<ImageView>(R.id.imgChongSwitch).setOnClickListener(ChargeSwitchClickListener(this))
        view5.findViewById<ImageView>(R.id.imgFangSwitch).setOnClickListener(DischargeSwitchClickListener(this))

        view5.findViewById<LinearLayout>(R.id.llChongQi).setOnClickListener(onSetClickListener5)
        view5.findViewById<LinearLayout>(R.id.llHuiFu).setOnClickListener(onSetClickListener5)
        view5.findViewById<LinearLayout>(R.id.llGuiLing).setOnClickListener(onSetClickListener5)


        // Opens SetPwdActivity directly, with no password check at this point.
        view5.findViewById<LinearLayout>(R.id.llMiMa).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val starter = Intent(mContext,SetPwdActivity::class.java)
                startActivity(starter)
            }
        })

        // Taps on the versions row do nothing unless needOTA is true.
        view5.findViewById<RelativeLayout>(R.id.rlVersions).setOnClickListener(UpgradeClickListener(this))
    }


    /**
     * Shows a confirmation dialog. Only on confirm does it create the shared WriterOperation that
     * both OTA threads use and start the address thread, which is given handler for its results.
     */
    fun startOTA() {
        val dialog = AreaAddWindowHint(mContext,
                R.style.dialog_style, getString(R.string.ota_shengji), object : AreaAddWindowHint.PeriodListener {
            override fun refreshListener(strContent: String?) {
                writerOperation = WriterOperation()
                // Its return value is not kept; the file length passed below is read separately
                // from the same asset.
                MiscUtil.getFileArrayFromAssetsByFileName("214.bin", mContext)
                // The thread gets handler, the writer, the device address and the file length. It
                // receives device replies through the recvValue and isResultCallBack fields that
                // the BROADCAST_OTA branch sets.
                getOTAAddrThread = GetOTAAddrThread(handler, writerOperation,
                        MainBLEListActivity.getInstance().nowSelectDevice.address,
                        MiscUtil.getFileLength("214.bin", mContext))
                getOTAAddrThread?.start()
            }
        },getString(R.string.queding_shengji_gujian))
        dialog.show()
    }



    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Every branch is skipped unless MainControlActivity reports nowShowViewNumber 2.
            // Broadcasts that arrive while another view is showing change nothing here, OTA
            // replies included.
            if (MainControlActivity.getInstance().nowShowViewNumber == 2) {
                if (action.equals("BROADCAST_RECVPIPE_TYPE_SETINFO",true)) {
                    updatePage1ByData()
                    updatePage2ByData()
                    updatePage3ByData()
                    updatePage4ByData()
                    updatePage5ByData()
                    // After the full refresh of all five pages, builds a read request with
                    // location 0xC9 and count argument 3 and sends it through startSendData.
                    val sendData = CreateCtrDataHelper.getReadDataByLocNumber(0xC9, 3)
                    MainBLEListActivity.getInstance().startSendData(sendData)
                } else if (action.equals("BROADCAST_RECVPIPE_TYPE_PWD",true)) {

                } else if (action.equals("BROADCAST_RECVPIPE_TYPE_SETI_RESULT",true)) {
                    // A write result refreshes only the page in view, chosen by iNowSelectPager.
                    // Other pages keep their old text until the next SETINFO broadcast.
                    showToast("设置成功！")
                    when(iNowSelectPager){
                        0->{
                            updatePage1ByData()
                        }
                        1->{
                            updatePage2ByData()
                        }
                        2->{
                            updatePage3ByData()
                        }
                        3->{
                            updatePage4ByData()
                        }
                        4->{
                            updatePage5ByData()
                        }
                    }
                }
                // This is a separate if, not part of the chain above. Since each broadcast has one
                // action, at most one branch matches anyway.
                if (action.equals("BROADCAST_QUERY_VERSIONS",true)) {
                    initUI5()
                }

                if (action.equals("BROADCAST_OTA",true)) {
                    val recvValue = intent.getByteArrayExtra("OTA_RECEIVE_DATA")
                    // The reply goes to the file thread once startSendFile has set isSendOTAFile,
                    // and to the address thread before that. The reply is stored first, then
                    // isResultCallBack is raised; if the chosen thread is null, the reply is
                    // dropped by the safe calls.
                    if (isSendOTAFile) {
                        sendOTAFileThread?.recvValue = recvValue
                        sendOTAFileThread?.isResultCallBack = true
                    } else {
                        getOTAAddrThread?.recvValue = recvValue
                        getOTAAddrThread?.isResultCallBack = true
                    }
                }
            }
        }
    }


    /**
     * Volt fields use thousandths or tenths, and the current fields invert the 3000 offset used by
     * onSetClickListener1. For example, an entry of 3500 at location 140, which is index 12, gives
     * 3500 * 0.001 = 3.5 V.
     */
    private fun updatePage1ByData() {
        view1.findViewById<TextView>(R.id.tvDanGuoV1).text =
                String.format("%.2f", DataAnalysisHelper.deviceState.contentByteArrayByReadSet[140-iStartLication].toFloat()*0.001f)+"V"

        view1.findViewById<TextView>(R.id.tvDanQianV1).text =
                String.format("%.2f", DataAnalysisHelper.deviceState.contentByteArrayByReadSet[142-iStartLication].toFloat()*0.001f)+"V"

        view1.findViewById<TextView>(R.id.tvZongGuoV1).text =
                String.format("%.2f", DataAnalysisHelper.deviceState.contentByteArrayByReadSet[144-iStartLication].toFloat()*0.1f)+"V"

        view1.findViewById<TextView>(R.id.tvZongQianV1).text =
                String.format("%.2f", DataAnalysisHelper.deviceState.contentByteArrayByReadSet[146-iStartLication].toFloat()*0.1f)+"V"

        view1.findViewById<TextView>(R.id.tvYaChaV1).text =
                String.format("%.2f", DataAnalysisHelper.deviceState.contentByteArrayByReadSet[160-iStartLication].toFloat()*0.001f)+"V"

        view1.findViewById<TextView>(R.id.tvChongGuoV1).text =
                String.format("%.1f", Math.abs(DataAnalysisHelper.deviceState.contentByteArrayByReadSet[148-iStartLication].toFloat()*0.1f-3000))+"A"

        view1.findViewById<TextView>(R.id.tvFangGuoV1).text =
                String.format("%.1f", Math.abs(DataAnalysisHelper.deviceState.contentByteArrayByReadSet[150-iStartLication].toFloat()*0.1f-3000))+"A"
    }

    /**
     * Entry 9 (location 137) holds the battery type, 0 to 2, in the same order as the menu in
     * deviceSelectMenu. Any other value hides the field, which also makes BatteryTypeClickListener
     * ignore taps.
     */
    private fun updatePage2ByData() {
        when (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[137-iStartLication]) {
            0 -> {
                view2.findViewById<TextView>(R.id.tvDianLeiV2).apply { text = Editable.Factory.getInstance().newEditable(getString(R.string.linsuan_tieli)) }
            }

            1 -> {
                view2.findViewById<TextView>(R.id.tvDianLeiV2).apply { text = Editable.Factory.getInstance().newEditable(getString(R.string.san_yuan_li)) }
            }

            2 -> {
                view2.findViewById<TextView>(R.id.tvDianLeiV2).apply { text = Editable.Factory.getInstance().newEditable(getString(R.string.tai_suanli)) }
            }
        }

        if (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[137-iStartLication] == 0 ||
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[137-iStartLication] == 1 ||
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[137-iStartLication] == 2
        ) {
            view2.findViewById<TextView>(R.id.tvDianLeiV2)
                    .apply { visibility = View.VISIBLE }
        } else {
            view2.findViewById<TextView>(R.id.tvDianLeiV2)
                    .apply { visibility = View.INVISIBLE }
        }


        // Location 128 maps to entry 0, the first read entry.
        view2.findViewById<TextView>(R.id.tvERongV2).text =
                String.format("%.1f", DataAnalysisHelper.deviceState.contentByteArrayByReadSet[128-iStartLication].toFloat()*0.1f)+"AH"

        view2.findViewById<TextView>(R.id.tvDanJiV2).text =
                String.format("%.2f", DataAnalysisHelper.deviceState.contentByteArrayByReadSet[129-iStartLication].toFloat()*0.001f)+"V"

        // Printed raw with no scaling, matching the truncated whole number that page 2 writes for
        // this field.
        view2.findViewById<TextView>(R.id.tvXiuDengV2).text =
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[138-iStartLication].toString() +"S"

        view2.findViewById<TextView>(R.id.tvSOCV2).text =
                String.format("%.1f", DataAnalysisHelper.deviceState.contentByteArrayByReadSet[167-iStartLication].toFloat()*0.1f)+"%"

        view2.findViewById<TextView>(R.id.tvJunYaV2).text =
                String.format("%.2f", DataAnalysisHelper.deviceState.contentByteArrayByReadSet[163-iStartLication].toFloat()*0.001f)+"V"

        view2.findViewById<TextView>(R.id.tvJunChaV2).text =
                String.format("%.2f", DataAnalysisHelper.deviceState.contentByteArrayByReadSet[164-iStartLication].toFloat()*0.001f)+"V"
    }

    /**
     * Locations 130 to 136, that is entries 2 to 8, printed as raw numbers.
     */
    private fun updatePage3ByData(){
        view3.findViewById<TextView>(R.id.tvCaiDanV3).text =
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[130-iStartLication].toString()

        view3.findViewById<TextView>(R.id.tvCaiDan1V3).text =
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[131-iStartLication].toString()

        view3.findViewById<TextView>(R.id.tvCaiDan2V3).text =
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[132-iStartLication].toString()

        view3.findViewById<TextView>(R.id.tvCaiDan3V3).text =
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[133-iStartLication].toString()

        view3.findViewById<TextView>(R.id.tvCaiWen1V3).text =
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[134-iStartLication].toString()

        view3.findViewById<TextView>(R.id.tvCaiWen2V3).text =
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[135-iStartLication].toString()

        view3.findViewById<TextView>(R.id.tvCaiWen3V3).text =
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[136-iStartLication].toString()

    }


    private fun updatePage4ByData(){
        // Subtracts the 40-degree offset that onSetClickListener4 adds on write.
        view4.findViewById<TextView>(R.id.tvChongGaoV4).text =
                (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[152-iStartLication] - 40).toString()+ "℃"

        view4.findViewById<TextView>(R.id.tvChongDiV4).text =
                (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[154-iStartLication] - 40).toString()+ "℃"

        view4.findViewById<TextView>(R.id.tvFangGaoV4).text =
                (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[156-iStartLication] - 40).toString()+ "℃"

        view4.findViewById<TextView>(R.id.tvFangDiV4).text =
                (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[158-iStartLication] - 40).toString()+ "℃"

        // No offset here, matching the unshifted value onSetClickListener4 sends for this field.
        view4.findViewById<TextView>(R.id.tvWenChaV4).text =
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[162-iStartLication].toString()+ "℃"

        view4.findViewById<TextView>(R.id.tvGongWenV4).text =
                (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[168-iStartLication] - 40).toString()+ "℃"
    }

    /**
     * Stores on each switch image, as a Boolean tag, whether its entry is nonzero; the switch
     * listeners parse that tag. It also sets the open or closed image to match.
     */
    private fun updatePage5ByData(){
        view5.findViewById<ImageView>(R.id.imgChongSwitch).tag =
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[165-iStartLication] != 0
        if (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[165-iStartLication] != 0) {
            view5.findViewById<ImageView>(R.id.imgChongSwitch).setImageResource(R.drawable.img_switch_open)
        } else {
            view5.findViewById<ImageView>(R.id.imgChongSwitch).setImageResource(R.drawable.img_switch_close)
        }

        view5.findViewById<ImageView>(R.id.imgFangSwitch).tag =
                DataAnalysisHelper.deviceState.contentByteArrayByReadSet[166-iStartLication] != 0
        if (DataAnalysisHelper.deviceState.contentByteArrayByReadSet[166-iStartLication] != 0) {
            view5.findViewById<ImageView>(R.id.imgFangSwitch).setImageResource(R.drawable.img_switch_open)
        } else {
            view5.findViewById<ImageView>(R.id.imgFangSwitch).setImageResource(R.drawable.img_switch_close)
        }
    }

    /**
     * Offers the three battery types and sends the chosen index to location 0x89, which is 137,
     * the same location updatePage2ByData reads the type from. Picking the second item therefore
     * writes 1.
     */
    fun deviceSelectMenu(view: View) {
        val itemList= ArrayList<String>()
        itemList.add(getString(R.string.linsuan_tieli))
        itemList.add(getString(R.string.san_yuan_li))
        itemList.add(getString(R.string.tai_suanli))
        val dialog = AddMenuWindowDialog(mContext,
                R.style.dialog_style,itemList,getString(R.string.dianchi_leixing))
        dialog.setListener(object : AddMenuWindowDialog.PeriodListener {
            override fun refreshListener(iItem: Int,strItem: String) {
                sendDataByValue(0x89,iItem,view)
            }
        })
        dialog.show()
    }

    /**
     * The central write path. If the password is already checked, it sends at once. Otherwise it
     * opens CheckPwdDialog primed with the stored control password and sends only from the
     * dialog's onClick, after marking the password checked for later writes. Cancel sends nothing.
     */
    private fun sendDataByValue(iLocation:Int, iValue:Int, view:View){
        if (MainControlActivity.getInstance().isCheckedPwd) {
            hideInputMethodManager(view)
            // Builds a write frame from location and value and hands it to MainBLEListActivity's
            // startSetData.
            val sendData = CreateCtrDataHelper.getWriteDataByLocNumber(iLocation, iValue)
            MainBLEListActivity.getInstance().startSetData(sendData)
        } else {
            val dialog = CheckPwdDialog(mContext, R.style.dialog_style)
            dialog.setOldPwd(
                    DataAnalysisHelper.deviceState.strControlPwd
            )
            dialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                override fun onCancel() {

                }

                override fun onClick(pwd: String?) {
                    MainControlActivity.getInstance().isCheckedPwd = true
                    hideInputMethodManager(view)
                    val sendData = CreateCtrDataHelper.getWriteDataByLocNumber(iLocation, iValue)
                    MainBLEListActivity.getInstance().startSetData(sendData)
                }
            })
            dialog.show()
        }
    }


    /**
     * Shows a confirmation carrying strMsg. On confirm it sends through sendDataByValue, so the
     * password check still applies if it has not been passed yet.
     */
    fun sureCtrAction(iLocation:Int, iValue:Int, view:View,strMsg:String){
        // Checking isInitialized on the property reference avoids reading the lateinit field
        // before its first assignment.
        if (!(this::areaAddWindowHint.isInitialized)) {
            areaAddWindowHint = AreaAddWindowHint(mContext, R.style.dialog_style)
        }
        areaAddWindowHint.updateContent(
                strMsg
        )
        // The listener is replaced on each call, so the reused dialog always acts on the latest
        // location, value and view.
        areaAddWindowHint.setListener(object : AreaAddWindowHint.PeriodListener {
            override fun refreshListener(strContent: String?) {
                sendDataByValue(iLocation, iValue, view)
                // For 0xF0, MainControlActivity is finished right after sendDataByValue returns.
                // When a password dialog was shown, that happens before the user has answered it.
                if(iLocation == 0xF0){
                    MainControlActivity.getInstance().finish()
                }
            }
        })
        areaAddWindowHint.show()
    }


    /**
     * Message what codes the handler switches on; any message posted to handler has to use these
     * same values to be acted on.
     */
    val iUpdateLog = 0x6F
    val iUpdateStop = 0xDE
    val iRecvLog = 0x14D
    val iSendFile = 0x1BC


    /**
     * isSendOTAFile decides which of these two threads receives OTA replies. Both references are
     * cleared when the handler gets iUpdateStop.
     */
    private var getOTAAddrThread: GetOTAAddrThread? = null
    private var sendOTAFileThread: SendOTAFileThread? = null
    /**
     * Assigned in startOTA's confirm path and reused by startSendFile, so startSendFile must not
     * run before an upgrade has been confirmed.
     */
    private lateinit var writerOperation: WriterOperation
    private var isSendOTAFile = false



    /**
     * Created during field initialisation, so it is bound to the thread that builds the activity.
     * dispatchMessage calls super first, then switches on what; obj carries a percentage, a log
     * string or a start address, depending on the code.
     */
    val handler = object : Handler() {
        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            when (msg.what) {
                iUpdateLog -> {
                    loadingDialog.showAndMsg(msg.obj.toString() +"%")
                }
                // End of the upgrade. It sets isOTAing, forgets both threads and clears
                // isSendOTAFile so that later OTA replies reach neither, then schedules
                // otaSucceedRunnable after 5000 ms.
                iUpdateStop -> {
                    MainControlActivity.getInstance().isOTAing = true
                    isSendOTAFile = false
                    getOTAAddrThread = null
                    sendOTAFileThread = null
                    Log.e("TAG", "dispatchMessage: 222" + msg.obj.toString())
                    otaSucceedHandler.postDelayed(otaSucceedRunnable, 5000)
                }
                iRecvLog -> {
                    val strLog = msg.obj.toString()
                    Log.e("TAG", "dispatchMessage: 333" + strLog)
                    loadingDialog.showAndMsg(strLog)
                }
                iSendFile -> {
                    // obj holds the start address as decimal text; the file thread begins sending
                    // from that address.
                    val iStartAddr = msg.obj.toString().toInt()
                    startSendFile(iStartAddr)
                }
            }
        }
    }

    /**
     * A separate handler for the delayed completion dialog, which lets onDestroy cancel that one
     * runnable.
     */
    var otaSucceedHandler = Handler()
    private val otaSucceedRunnable: Runnable = OTASucceedRunnable(this)

    /**
     * Switches OTA reply routing to the file thread, copies the 214.bin asset to a file and starts
     * sending it from iStartAddr, with 500 as the thread's last argument.
     */
    private fun startSendFile(iStartAddr:Int) {
        isSendOTAFile = true
        val filePath = MiscUtil.copyAssetGetFilePath("214.bin", mContext)
        val fileUpdate = File(filePath)
        sendOTAFileThread = SendOTAFileThread(this.handler, writerOperation,
                MainBLEListActivity.getInstance().nowSelectDevice.address,
                fileUpdate, iStartAddr, 500)
        sendOTAFileThread?.start()
    }

    fun hideInputMethodManager(view: View){
        val imm = view.context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Unregisters the receiver, cancels a pending completion dialog, and asks any running OTA
     * thread to stop by clearing isRun and interrupting it.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        otaSucceedHandler.removeCallbacks(otaSucceedRunnable)

        if (getOTAAddrThread != null) {
            getOTAAddrThread?.isRun = false
            getOTAAddrThread?.interrupt()
        }

        if (sendOTAFileThread != null) {
            sendOTAFileThread?.isRun = false
            sendOTAFileThread?.interrupt()
        }
    }


    /**
     * Closes the progress dialog and shows a completion prompt. Confirming the prompt clears
     * isOTAing and leaves the screen with onBackPressed.
     */
    private class OTASucceedRunnable(private val activity: SetValueActivity) : Runnable {
        override fun run() {
            activity.loadingDialog.dismiss()
            AreaAddWindowHint(
                activity.mContext,
                R.style.dialog_style,
                activity.getString(R.string.xitong_tishi2),
                object : AreaAddWindowHint.PeriodListener {
                    override fun refreshListener(strContent: String) {
                        MainControlActivity.getInstance().isOTAing = false
                        activity.onBackPressed()
                    }
                },
                activity.getString(R.string.shengji_wangcheng_liji_chongqi),true
            ).show()
        }
    }

    /**
     * Requires a battery type to be displayed, then the password, before deviceSelectMenu lets the
     * user send a new type.
     */
    private class BatteryTypeClickListener(private val activity: SetValueActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            if (activity.view2.findViewById<TextView>(R.id.tvDianLeiV2).getVisibility() == View.INVISIBLE) {
                // 没数据就不需 允许点击
                return
            }
            // With the password already checked, the menu opens at once; otherwise the menu opens
            // only from the password dialog's onClick.
            if (MainControlActivity.getInstance().isCheckedPwd) {
                activity.deviceSelectMenu(view)
            } else {
                val checkPwdDialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
                //弹出输入密码对话框
                checkPwdDialog.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
                checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                    override fun onClick(pwd: String) {
                        MainControlActivity.getInstance().isCheckedPwd = true
                        activity.deviceSelectMenu(view)
                    }

                    override fun onCancel() {
                    }
                })
                checkPwdDialog.show()
            }
        }
    }

    /**
     * Toggles charging. The tag, parsed as a Boolean, gives the current state, and the opposite
     * value is sent to location 0xa5 after the password and the confirmation: 0 when it was on, 1
     * when it was off.
     */
    private class ChargeSwitchClickListener(private val activity: SetValueActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            var iNowValue = 0
            var strMsg = ""
            // A missing tag becomes the text "null", which parses as false. A switch with no data
            // yet is therefore treated as off, and the click asks to turn it on.
            val curState = java.lang.Boolean.parseBoolean(v.getTag().toString())
            if (curState) {
                // 原状态是 true， 点击后 改为关
                iNowValue = 0
                // The tag flips at click time, before any dialog is answered. Only
                // updatePage5ByData redraws the image.
                activity.view5.findViewById<ImageView>(R.id.imgChongSwitch).tag = false
                strMsg = activity.getString(R.string.queding_tingchong)
            } else {
                // 原状态是 false， 点击后 改为开
                iNowValue = 1
                activity.view5.findViewById<ImageView>(R.id.imgChongSwitch).tag = true
                strMsg = activity.getString(R.string.queding_kaichong)
            }

            // The password check runs before the confirmation. sureCtrAction then calls
            // sendDataByValue, whose own check passes because isCheckedPwd is already true by
            // then.
            if (MainControlActivity.getInstance().isCheckedPwd) {
                activity.sureCtrAction(0xa5, iNowValue, v, strMsg)
            } else {
                val checkPwdDialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
                //弹出输入密码对话框
                checkPwdDialog.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
                checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                    override fun onClick(pwd: String) {
                        MainControlActivity.getInstance().isCheckedPwd = true
                        activity.sureCtrAction(0xa5, iNowValue, v, strMsg)
                    }

                    override fun onCancel() {

                    }
                })
                checkPwdDialog.show()
            }
        }
    }

    /**
     * Same flow as ChargeSwitchClickListener, but for discharging; it sends to location 0xa6.
     */
    private class DischargeSwitchClickListener(private val activity: SetValueActivity) : View.OnClickListener {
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

            if (MainControlActivity.getInstance().isCheckedPwd) {
                activity.sureCtrAction(0xa6, iNowValue, v, strMsg)
            } else {
                val checkPwdDialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
                //弹出输入密码对话框
                checkPwdDialog.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
                checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                    override fun onClick(pwd: String) {
                        MainControlActivity.getInstance().isCheckedPwd = true
                        activity.sureCtrAction(0xa6, iNowValue, v, strMsg)
                    }

                    override fun onCancel() {

                    }
                })
                checkPwdDialog.show()
            }
        }
    }

    /**
     * Starts the upgrade only when needOTA is set, asking for the password first if it has not
     * been checked yet.
     */
    private class UpgradeClickListener(private val activity: SetValueActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            if (activity.needOTA) {
                if (MainControlActivity.getInstance().isCheckedPwd) {
                    activity.startOTA()
                } else {
                    val checkPwdDialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
                    //弹出输入密码对话框
                    checkPwdDialog.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
                    checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                        override fun onClick(pwd: String) {
                            MainControlActivity.getInstance().isCheckedPwd = true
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

    /**
     * Maps hex tags 0xF0, 0xF2 and 0xF3 to confirmation messages. After the password and the
     * confirmation, it sends value 0 to the tag's location.
     */
    private class OnSetClickListener5(private val activity: SetValueActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // 按钮的 tag 是十六进制的命令码
            val iTag = v?.tag.toString().toInt(16)
            var iNowValue = 0
            var strMsg = ""
            // Any other tag leaves the message empty but still goes on to the confirmation and the
            // send.
            when (iTag) {
                0xF0 -> strMsg = activity.getString(R.string.queding_chongqi)
                0xF2 -> strMsg = activity.getString(R.string.queding_qingling)
                0xF3 -> strMsg = activity.getString(R.string.queding_huifu)
            }
            if (MainControlActivity.getInstance().isCheckedPwd) {
                activity.sureCtrAction(iTag, iNowValue, v!!, strMsg)
            } else {
                val checkPwdDialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
                //弹出输入密码对话框
                checkPwdDialog.setOldPwd(DataAnalysisHelper.deviceState.strControlPwd)
                checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                    override fun onClick(pwd: String) {
                        MainControlActivity.getInstance().isCheckedPwd = true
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
