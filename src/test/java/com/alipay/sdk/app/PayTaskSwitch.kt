package com.alipay.sdk.app

/** Test code only: lets a test have the payment stand-in (PayTask) answer paid, as its file allows. */
object PayTaskSwitch {
    fun paid(paid: Boolean) {
        PayTask.paidForTests = paid
    }
}
