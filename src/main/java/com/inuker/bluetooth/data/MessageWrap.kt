/*
 * Carries a message code plus an optional text or boolean state; each constructor sets the code
 * and at most one of the two, leaving the other at its default.
 */
package com.inuker.bluetooth.data

class MessageWrap {
    var strMessage = ""
    var msgCode = ""
    var blState = false
    constructor(msgCode: String){
        this.msgCode = msgCode
    }
    constructor(msgCode: String,strMessage: String){
        this.msgCode = msgCode
        this.strMessage = strMessage
    }
    constructor(msgCode: String,blState: Boolean){
        this.msgCode = msgCode
        this.blState = blState
    }
}
