/*
 * Parses reply frames from the device and feeds them into the shared static deviceState, then
 * sends a broadcast naming which kind of data was updated. Each frame is split into a
 * four-character head, a two-character code and a body, and the last four characters are left off.
 * Read replies are routed by code, and write echoes update the settings copy only when their
 * address falls inside it.
 */
package com.inuker.bluetooth.data

import android.content.Context
import android.content.Intent

class DataAnalysisHelper(context: Context) {

    var mContext: Context
    private var strData:String?=null

    companion object {
        lateinit var dataAnalysisHelper:DataAnalysisHelper
        var nowReadLocaction=0

        var deviceState: DeviceWorkInfo= DeviceWorkInfo("")

        /**
         * The context given on the first call is kept, and later contexts are ignored.
         */
        @JvmStatic
        fun getInstance(con: Context): DataAnalysisHelper{
            if (!Companion::dataAnalysisHelper.isInitialized) {
                dataAnalysisHelper= DataAnalysisHelper(con)
            }
            return dataAnalysisHelper
        }
    }

    init {
        mContext = context
    }

    fun analysisReplyData(strData:String){
        // Frames shorter than ten characters make these substring calls throw. The head match is
        // case-sensitive, but the code match is not.
        val strHead=strData.substring(0, 4)
        val strCmdCode=strData.substring(4, 6)
        val strMessage=strData.substring(6, strData.length-4)
        if(strHead.equals(BaseVolume.CMD_HEAD_READ,false)){
            // Each known code picks one parser and one broadcast, while an unknown code under the
            // read head changes nothing and sends nothing.
            if(strCmdCode.equals("7C",true)) {
                deviceState.analysisRunDataInfo(strMessage)
                mContext.sendBroadcast(Intent(BaseVolume.BROADCAST_RECVPIPE_TYPE_RUNINFO));
            }else if(strCmdCode.equals("20",true)){
                deviceState.analysisRunDataInfoByLastBatteryValue(strMessage)
                mContext.sendBroadcast(Intent(BaseVolume.BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V));
            }else if(strCmdCode.equals("52",true)){
                deviceState.analysisSetDataInfo(strMessage)
                mContext.sendBroadcast(Intent(BaseVolume.BROADCAST_RECVPIPE_TYPE_SETINFO));
            }else if(strCmdCode.equals("40",true)){
                deviceState.analyVersionDataInfo(strMessage)
                mContext.sendBroadcast(Intent(BaseVolume.BROADCAST_RECVPIPE_TYPE_VERSION));
            }   else if(strCmdCode.equals("06",true)){
                deviceState.analyPwdDataInfo(strMessage)
                mContext.sendBroadcast(Intent(BaseVolume.BROADCAST_RECVPIPE_TYPE_PWD));
            }
            else if(strCmdCode.equals("08",true)){
                deviceState.analyJunHengStateInfo(strMessage)
                mContext.sendBroadcast(Intent(BaseVolume.BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE));
            }else if(strCmdCode.equals("0A",true)){
                deviceState.analyJunHengSetValueInfo(strMessage)
                mContext.sendBroadcast(Intent(BaseVolume.BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET));
            }

        }else if(strHead.equals(BaseVolume.CMD_HEAD_WRITE,false)){
            // The echo of a write: address and value. The settings copy holds 0x80 onward.
            val strAddressValue = strData.substring(4, strData.length-4)
            // Address 0x85 maps to index 5. Addresses below 0x80 or past the array's end are
            // skipped, but the result broadcast is still sent.
            if (strAddressValue.substring(0, 4).toInt(16) - 128 in deviceState.contentByteArrayByReadSet.indices) {
                deviceState.setDataInfoResult(strAddressValue)
            }
            mContext.sendBroadcast(Intent(BaseVolume.BROADCAST_RECVPIPE_TYPE_SETI_RESULT))
        }
    }

}
