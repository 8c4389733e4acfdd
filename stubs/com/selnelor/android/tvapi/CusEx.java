package com.selnelor.android.tvapi;

/**
 * Stand-in for the TV vendor framework's customer extensions (a device): the factory test flag,
 * kept in a field.
 */
public class CusEx {
    public boolean facTestFlag;

    public void cus_set_tcl_fac_test_flag(boolean flag) {
        facTestFlag = flag;
    }
}
