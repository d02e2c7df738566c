/*
 * Holds the broadcast action names, the heads that start each outgoing frame, and stateless
 * helpers that convert between hex text, bytes, binary and character codes. Frames are built as
 * hex text, and getCRC reads that text through hexStringToBytes so the caller can append the
 * four-digit checksum.
 */
package com.inuker.bluetooth.data

class BaseVolume {

    companion object {
        const val BROADCAST_QUERY_VERSIONS = "BROADCAST_QUERY_VERSIONS"

        const val BROADCAST_SEND_LENGTH="BROADCAST_SEND_LENGTH"
        const val BROADCAST_SEND_CODE="BROADCAST_SEND_CODE"

        const val BROADCAST_SEND_RESULT="BROADCAST_SEND_RESULT"
        const val BROADCAST_SEND_TIMEOUT="BROADCAST_SEND_TIMEOUT"

        const val BROADCAST_RECVPIPE="BROADCAST_RECVPIPE"
        //读取返回结果
        const val BROADCAST_RECVPIPE_TYPE_RUNINFO="BROADCAST_RECVPIPE_TYPE_RUNINFO"
        const val BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V="BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V"

        const val BROADCAST_RECVPIPE_TYPE_SETINFO="BROADCAST_RECVPIPE_TYPE_SETINFO"
        const val BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE="BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE"
        const val BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET="BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET"
        const val BROADCAST_RECVPIPE_TYPE_VERSION="BROADCAST_RECVPIPE_TYPE_VERSION"
        const val BROADCAST_RECVPIPE_TYPE_PWD="BROADCAST_RECVPIPE_TYPE_PWD"
        const val BROADCAST_RECVPIPE_TYPE_SETI_RESULT="BROADCAST_RECVPIPE_TYPE_SETI_RESULT"
        const val BROADCAST_RECVPIPE_TYPE_SETI_PWD="BROADCAST_RECVPIPE_TYPE_SETI_PWD"



        const val BROADCAST_OTA="BROADCAST_OTA"

        const val BROADCAST_RECVPIPE_TYPE_BLE_MAC="BROADCAST_RECVPIPE_TYPE_BLE_MAC"
        const val BROADCAST_RECVPIPE_TYPE_BLE_STATE="BROADCAST_RECVPIPE_TYPE_BLE_STATE"


        /**
         * D203 代表读  D206 代表写
         */
        const val CMD_HEAD_READ="D203"
        const val CMD_HEAD_WRITE="D206"
        /**
         * D210 heads the frame that getWritePwd builds: an address, a count, and then the raw data
         * bytes.
         */
        const val CMD_HEAD_WRITE_ALL="D210"

        /**
         * CRC扩展
         * @param strData
         * @return
         */
        @JvmStatic
        fun getCRC(strData: String): String {
            // The input must be hex text, and each pair of digits becomes one byte fed into the
            // checksum.
            val bytes = hexStringToBytes(strData)
            // This is the reflected CRC-16 with start value 0xFFFF and polynomial 0xA001, the
            // Modbus form. Each byte is XORed into the low end, then eight shift steps XOR in the
            // polynomial whenever the bit shifted out is 1.
            var CRC = 0x0000ffff
            val POLYNOMIAL = 0x0000a001
            var i: Int
            var j: Int
            j = 0
            while (j < bytes.size) {
                CRC = CRC xor (bytes[j].toInt() and 0x000000ff)
                i = 0
                while (i < 8) {
                    if ((CRC and 0x00000001) != 0) {
                        CRC = CRC shr 1
                        CRC = CRC xor POLYNOMIAL
                    } else {
                        CRC = CRC shr 1
                    }
                    i++
                }
                j++
            }
            // Only the low 16 bits are kept, with the bytes swapped so the low byte is written
            // first: a register of 0x1234 gives "3412".
            return String.format("%04X",((CRC and 0x0000ff00) shr 8) or ((CRC and 0x000000ff) shl 8))

        }

        /***
         * Hex字符串转byte数据
         * @param hexString Hex字符串
         * @return 转后的结果
         */
        @JvmStatic
        fun hexStringToBytes(hexString: String?): ByteArray {
            // Null or empty input gives an empty array instead of an exception.
            if (hexString == null || hexString == "") {
                return ByteArray(0)
            }
            // Uppercasing lets lowercase digits match the table in charToByte.
            val hexCode = hexString.toUpperCase()
            // With an odd length the last digit is dropped, so "ABC" gives the single byte 0xAB.
            val length = hexCode.length / 2
            val HexChar = hexCode.toCharArray()
            val buffer = ByteArray(length)
            for (i in 0 until length) {
                val position = i * 2
                // The high digit is shifted four bits left and ORed with the low digit, so "1F"
                // gives 0x1F.
                buffer[i] = (charToByte(HexChar[position]).toInt() shl 4 or charToByte(HexChar[position + 1]).toInt()).toByte()
            }
            return buffer
        }

        private fun charToByte(c: Char): Byte {
            // A digit's position in the table is its value, and a character outside the table
            // gives -1.
            return "0123456789ABCDEF".indexOf(c).toByte()
        }

        /**
         * byte转16进制字符串
         * @param src
         * @return
         */
        @JvmStatic
        fun bytesToHexString(src: ByteArray?): String {
            val stringBuilder = StringBuilder("")
            if (src == null || src.size <= 0) {
                return ""
            }
            for (i in src.indices) {
                val v = src[i].toInt().and(0xFF)
                // 需要强转字节byte码 与0xff 同位
                // java中byte的范围是-128到127，因此这里需要转为unsigned
                // byte的时候要和0xff进行与操作
                val hv = Integer.toHexString(v)
                // Each byte is padded to two lowercase digits: 5 gives "05", and -1 gives "ff".
                if (hv.length < 2) {
                    stringBuilder.append(0)
                }
                stringBuilder.append(hv)
            }
            return stringBuilder.toString()
        }

        ///要转换为二进制的数   //数据的存储位数 单位 0-255   0-255  0-65535
            fun intToBinary(iValue: Int, iNumber: Int): String {
            // The binary form is left-padded with zeros to iNumber*8 digits, so intToBinary(5, 1)
            // gives "00000101". A string that is already longer, such as the 32 digits of a
            // negative value, is returned as is.
            var strData = Integer.toBinaryString(iValue)
            val size = iNumber * 8 - strData.length
            for (index in 0 until size) {
                strData = "0" + strData
            }
            return strData
        }


        /**
         * 字符串转Ascii
         */
            fun stringToAscii(value: String):String{
            val sbu: StringBuffer = StringBuffer()
            val chars = value.toCharArray() //将字符串转为字符数组
            for (i in chars.indices) {
                if(i!=chars.size-1){
                    // Codes are separated by commas, as asciiToString reads them: "AB" gives "65,66".
                    sbu.append(chars[i].toInt()).append(",")
                }else{
                    sbu.append(chars[i].toInt())
                }
            }
            return sbu.toString()
        }

        /**
         * Ascii转字符串
         */
        fun asciiToString(value: String): String {
            val sbu = StringBuffer()
            // This expects codes joined by commas, as stringToAscii writes them, so "72,105" gives
            // "Hi". An empty string or a part that is not a number makes toInt throw
            // NumberFormatException.
            val chars = value.split(",") //以，隔开字符串
            val iChars: IntArray = IntArray(chars.size)
            for (i in chars.indices) {
                iChars[i] = chars[i].toInt()
            }
            for (i in iChars.indices) {
                sbu.append(iChars[i].toChar())
                //将10进制的acsii码转为字符
            }
            return sbu.toString()
        }


        /**
         * 转Hex
         */
        fun convertStringToHex(str: String): String {
            val chars = str.toCharArray()
            val hex = StringBuffer()
            for (i in chars.indices) {
                // Each char is written in lowercase hex with no padding, so "AB" gives "4142", but
                // a char below 0x10 takes a single digit.
                hex.append(Integer.toHexString(chars[i].toInt()))
            }
            return hex.toString()
        }

    }
}
