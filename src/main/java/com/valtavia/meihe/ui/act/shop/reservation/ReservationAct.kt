/*
 * Screen that inflates the act_reservation layout through ProAct's layout hook, while its init,
 * listener and data hooks do nothing.
 */
package com.valtavia.meihe.ui.act.shop.reservation

import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct

class ReservationAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_reservation
    }

    override fun init() {

    }


    override fun initListener() {

    }

    override fun initData() {


    }

}
