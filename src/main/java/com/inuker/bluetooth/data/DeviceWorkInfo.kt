/*
 * Holds the state of one device, keyed by its Mac address, and fills that state by parsing hex
 * reply strings. Each analy method takes a hex payload and slices it into fixed-width fields. It
 * stores the raw hex or integer values alongside derived display values in the public fields. Most
 * payloads are read as 4-hex-digit words. setDataInfoResult patches the word list built by
 * analysisSetDataInfo, so that list must be filled first.
 */
package com.inuker.bluetooth.data

import java.util.ArrayList

import kotlin.text.Charsets

class DeviceWorkInfo (strMac: String) {
    var strMac = ""  //Mac地址

    var batteryVArray = ArrayList<String>()//实时电池电压
    var lastBatteryVArray = ArrayList<String>()//实时最后保存的电池电压
    var batteryTemperArray = ArrayList<String>()//电池块温度数据
    var alarmInfo1 = ""
    var alarmInfo2 = ""
    var alarmInfo3 = ""
    var alarmInfo4 = ""

    /**
     * Raw words from the last run reply, one per 4 hex digits; the voltage, temperature and alarm
     * fields are read from fixed indexes in it.
     */
    var contentByteArrayByReadRun = ArrayList<Int>()//电池实时结果
    var contentByteArrayByReadRunLastBatteryInfo = ArrayList<Int>()//电池最后保存数据
    var contentByteArrayByReadSet = ArrayList<Int>()//查询信息

    var contentByteArrayByWrite = ArrayList<Int>()

    var strVersionByApplication = ""//应用程序版本
    var strVersionByMCU = ""//MCU程序版本
    var strVersionByMachine  = ""//机器编号
    var strControlPwd = "******"//控制码

    var strLiChengHex = ""//查询均衡——里程序
    var strJunHengOpenHex = ""//均衡开启状态
    var strJunHengDianLiuHex = ""//均衡静止电流
    var strJunHengWeiZhiHex = ""//均衡分布位置状态
    var isJunHengOpen = false//均衡开启状态
    var fJunHengDianLiu = 0.0F//均衡静止电流
    var iJunHengWeiZhi = 0//均衡分布位置状态

    var strShengChanRiQiHex = ""//生产日期
    var strChuanShuValueHex = ""//串数设定值
    var strJunHengKaiGuanValueHex = ""//均衡开关设定值
    var strJunHengDianLiuValueHex = ""//均衡开始电流设定值
    var iChuanShuValue = 0//串数设定值
    var isJunHengKaiGuanValue = false//均衡开关设定值
    var fJunHengDianLiuValue = 0.0F//均衡开始电流设定值

    init {
        this.strMac = strMac
    }

    /*
    * 解析运行数据返回结果
    * */
    fun analysisRunDataInfo(strData :String){
        contentByteArrayByReadRun.clear()
        // Integer division drops any trailing 1 to 3 hex digits, and each 4-digit group such as
        // "0CE4" becomes 3300. A non-hex group throws NumberFormatException.
        for (i in 0 until strData.length/4){
            val strItem = strData.substring(4*i,4*i+4)
            val iValue = strItem.toInt(16)
            contentByteArrayByReadRun.add(iValue)
        }

        //电池实时电压
        batteryVArray.clear()
        // Words 0 to 31 are scaled by 0.001, so 3300 gives "3.300V"; String.format uses the
        // default locale, so the decimal separator may be a comma.
        for (i in 0..31){
            val strResult = String.format("%.3f",contentByteArrayByReadRun[i]*0.001F)
            batteryVArray.add("${strResult}V")
        }

        //电池块温度数据
        batteryTemperArray.clear()
        // Words 32 to 39 are shifted down by 40, so 0x0041 = 65 becomes "25".
        for (i in 32..39){
            batteryTemperArray.add("${contentByteArrayByReadRun[i]-40}")
        }

        //报警信息
        var intValue = contentByteArrayByReadRun[58]
        alarmInfo1 = BaseVolume.intToBinary(intValue,2)
        intValue = contentByteArrayByReadRun[59]
        alarmInfo2 = BaseVolume.intToBinary(intValue,2)
        intValue = contentByteArrayByReadRun[60]
        alarmInfo3 = BaseVolume.intToBinary(intValue,2)
        intValue = contentByteArrayByReadRun[61]
        alarmInfo4 = BaseVolume.intToBinary(intValue,2)
    }

    /*
    * 解析运行数据返回结果(在没有连接上电池的时候保存电池的最后数据信息)
    * */
    fun analysisRunDataInfoByLastBatteryValue(strData :String){
        contentByteArrayByReadRunLastBatteryInfo.clear()
        for (i in 0 until strData.length/4){
            val strItem = strData.substring(4*i,4*i+4)
            val iValue = strItem.toInt(16)
            contentByteArrayByReadRunLastBatteryInfo.add(iValue)
        }

        //最后保存的电池电压
        lastBatteryVArray.clear()
        // Unlike the live parse, every word becomes a voltage, so the list length follows the
        // payload length.
        for (i in 0 until contentByteArrayByReadRunLastBatteryInfo.size){
            val strResult = String.format("%.3f",contentByteArrayByReadRunLastBatteryInfo[i]*0.001F)
            lastBatteryVArray.add("${strResult}V")
        }
    }

    /*
    * 解析版本查询返回结果
    * */
    fun analyVersionDataInfo(strData :String){
        // Needs at least 64 hex digits, made up of two 32-digit fields, with the rest taken as the
        // machine number.
        val strVersionAppData = strData.substring(0,32)
        val strVersionMCUData = strData.substring(32,64)
        val strMachineNumberData = strData.substring(64)

        //应用程序版本数据,进行翻转
        var byteValue = BaseVolume.hexStringToBytes(strVersionAppData)
        var result = byteValue.toString(Charsets.UTF_8)
        var strResultVersionApp = ""
        // Prepending each character reverses the decoded text, so "abc" becomes "cba"; only the
        // application version is reversed.
        for (i in 0 until result.length){
            strResultVersionApp = "${result[i]}${strResultVersionApp}"
        }
        strVersionByApplication = strResultVersionApp

        //MCU程序版本
        byteValue = BaseVolume.hexStringToBytes(strVersionMCUData)
        result = byteValue.toString(Charsets.UTF_8)
        strVersionByMCU = result

        //机器编号
        byteValue = BaseVolume.hexStringToBytes(strMachineNumberData)
        result = byteValue.toString(Charsets.UTF_8)
        strVersionByMachine = result
    }

    /*
    * 解析密码查询返回结果
    * */
    fun analyPwdDataInfo(strData :String){
        val byteArray = BaseVolume.hexStringToBytes(strData)
        strControlPwd = byteArray.toString(Charsets.UTF_8)
    }

    /*
    * 解析均衡查询返回结果
    * */
    fun analyJunHengStateInfo(strData :String){
        // Needs at least 16 hex digits, and each field is one 4-digit word.
        strLiChengHex = strData.substring(0,4)
        strJunHengOpenHex = strData.substring(4,8)
        strJunHengDianLiuHex = strData.substring(8,12)
        strJunHengWeiZhiHex = strData.substring(12,16)

        isJunHengOpen = strJunHengOpenHex.toInt(16) >0
        // The word is offset by 30000 and scaled by 0.1, so 0x7594 = 30100 gives (30100-30000)*0.1
        // = 10.0, and words below 30000 give negative results.
        fJunHengDianLiu = (strJunHengDianLiuHex.toInt(16)-30000)*0.1F
        iJunHengWeiZhi = strJunHengWeiZhiHex.toInt(16)
    }

    /*
    * 解析均衡设定返回结果
    * */
    fun analyJunHengSetValueInfo(strData: String){
        // The first field is 8 hex digits wide, so the later words start at offset 8; needs at
        // least 20 digits.
        strShengChanRiQiHex = strData.substring(0,8)
        strChuanShuValueHex = strData.substring(8,12)
        strJunHengKaiGuanValueHex = strData.substring(12,16)
        strJunHengDianLiuValueHex = strData.substring(16,20)

        iChuanShuValue = strChuanShuValueHex.toInt(16)
        isJunHengKaiGuanValue = strJunHengKaiGuanValueHex.toInt(16)>0
        // Unlike fJunHengDianLiu there is no offset, so 0x0064 = 100 gives 10.0.
        fJunHengDianLiuValue = strJunHengDianLiuValueHex.toInt(16)*0.1F
    }

    /*
    * 获取查询返回结果
    * */
    fun analysisSetDataInfo(strData :String){
        // Rebuilds the word list that setDataInfoResult later patches in place by index.
        contentByteArrayByReadSet.clear()
        for (i in 0 until strData.length/4){
            val strItem = strData.substring(4*i,4*i+4)
            val iValue = strItem.toInt(16)
            contentByteArrayByReadSet.add(iValue)
        }
    }

    /*
    * 设置返回结果
    * */
    fun setDataInfoResult(strData :String){
        // The first word is an address shifted by 128, so 0x0082 = 130 updates index 2; it must
        // fall inside the list built by analysisSetDataInfo, or the assignment throws
        // IndexOutOfBoundsException.
        val iAddress = strData.substring(0,4).toInt(16) - 128
        // All digits after the first four form the value, whatever their count.
        val iValue = strData.substring(4).toInt(16)

        contentByteArrayByReadSet[iAddress] = iValue
    }
}
