/*
 * Builds outgoing command frames as hex text. Each frame is a head from BaseVolume, a four-digit
 * address, and a four-digit count or value, with optional data after them. The frame ends with the
 * BaseVolume.getCRC checksum of everything before it.
 */
package com.inuker.bluetooth.data

class CreateCtrDataHelper {
    companion object {
        /**
         * 获取指定地址的值
         * iStartLoc  开始的地址
         * iMaxLenght  读取的数量
         */
        fun getReadDataByLocNumber(iStartLoc: Int, iMaxLenght: Int): String {
            var strData = BaseVolume.CMD_HEAD_READ
            // The address and count must lie in 0..0xFFFF to keep four digits each; for example,
            // (0x80, 3) gives "D20300800003" plus its checksum.
            val strLocation = String.format("%04X", iStartLoc)
            val strMaxLenght = String.format("%04X", iMaxLenght)

            strData += strLocation
            strData += strMaxLenght
            return (strData + BaseVolume.getCRC(strData))
        }

        /**设置指定地址的值
         * iStartLoc  开始的地址
         * iValue  设置的值
         */
        fun getWriteDataByLocNumber(iStartLoc: Int, iValue: Int): String {
            var strData = BaseVolume.CMD_HEAD_WRITE
            val strLocation = String.format("%04X", iStartLoc)
            val strValue = String.format("%04X", iValue)
            strData += strLocation
            strData += strValue
            return (strData + BaseVolume.getCRC(strData))
        }

        fun getWritePwd(strPwd:String): String {
            var strData =BaseVolume. CMD_HEAD_WRITE_ALL
            // Address 00C9 and count 0003 stay fixed whatever the length of strPwd. The password
            // bytes follow as lowercase hex, which getCRC accepts because it uppercases its input.
            val strLocation ="00C9"
            val strValue = "0003"
            strData += strLocation
            strData += strValue
            val bytes=strPwd.toByteArray()
            var byteData = BaseVolume.bytesToHexString(bytes)
            strData+= byteData
            return (strData + BaseVolume.getCRC(strData))
        }
    }
}
