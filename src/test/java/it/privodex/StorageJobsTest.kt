/*
 * Covers the bridge's stored-data jobs and the default callback name, reading every answer back
 * through the parsed page callback.
 */
package it.privodex

import org.junit.Assert.assertEquals
import org.junit.Test

class StorageJobsTest : AppTestBase() {

    @Test
    fun setDataIsReadBackByGetDataAfterTheActivityIsRecreated() {
        bridge.setData("""{"callback":"cb","data":{"lang":"it"}}""")
        assertEquals("""{"result":0,"data":{"lang":"it"}}""", answer().toString())
        // Recreating the activity shows that the data outlives the activity instance.
        controller.recreate()
        bridge.getData("""{"callback":"cb"}""")
        assertEquals("""{"result":0,"data":{"lang":"it"}}""", answer().toString())
    }

    @Test
    fun getDataWithNothingStoredAnswersMinusOne() {
        bridge.getData("""{"callback":"cb"}""")
        // With nothing stored, the answer is -1 with data as an empty string, not null.
        assertEquals("""{"result":-1,"data":""}""", answer().toString())
    }

    @Test
    fun setFieldCreatesTheObjectThenSetsOneField() {
        bridge.setField("""{"callback":"cb","field":"n","data":1}""")
        assertEquals("""{"result":0,"data":{"n":1}}""", answer().toString())
        // The second call keeps n and adds list, so setField merges into the stored object.
        bridge.setField("""{"callback":"cb","field":"list","data":[true,"x"]}""")
        assertEquals("""{"result":0,"data":{"n":1,"list":[true,"x"]}}""", answer().toString())
    }

    @Test
    fun checkBiometricTokenWithNothingStoredAnswersTheDefaultCallback() {
        bridge.checkBiometricToken("""{"callback":"undefined"}""")
        assertEquals(-1, answer("cg_checkBiometricTokenCallback").getInt("result"))
    }
}
