/*
 * Drives fresh promotion policy forms through PolicyForm.run and checks their structural rules.
 * The tests cover a new policy's defaults, and what choosing a promotion type clears, hides, locks
 * and requires. They cover how a saved policy reopens with per-row locks, the values a new rule or
 * ladder row starts with or copies, and how item, material and class fields fill and clear one
 * another. They also cover how chosen strategies open fields and spread to the group's main rows.
 * The expected locked, hidden and required lists are in alphabetical order, so any added or
 * dropped field changes the whole string.
 */
package kd.occ.ocdpm.formplugin.promtion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * A new policy, the promotion type, a saved policy, rule rows, ladder rows, products, strategies.
 */
class PromotionRulesTest {

    /**
     * The ten entry buttons, in the order the locked line prints them. A new policy locks all of
     * them until a promotion type is chosen.
     */
    private static final String ENTRY_BUTTONS = "addexcitem addgiftrow addladderrow addorderobject addproductrow "
            + "addsaleobject deleteexcitem deleteorderobject deletepromoterule deletesaleobject";

    /**
     * The expected header is built from the test machine's current date. Effectivedate starts at
     * 00:00:00 and expirationdate ends at 23:59:59 of that day. Clicking a locked button prints a
     * refusal and adds no row.
     */
    @Test
    void newPolicyIsEmptyForTodayWithEntryButtonsLocked() throws Exception {
        PolicyForm form = PolicyForm.run("show", "click addproductrow");
        String today = LocalDate.now().toString();
        assertEquals("header: org=100000 effectivedate=" + today + " 00:00:00 expirationdate=" + today + " 23:59:59",
                form.line("header:"));
        assertEquals("", form.line("entryentity["));
        assertEquals("locked: " + ENTRY_BUTTONS, form.line("locked:"));
        assertTrue(form.text().contains("> click addproductrow\nrefused: addproductrow is locked"));
    }

    /**
     * Switching from CX02 to CX04 empties all four entry tables after rows were added to each. It
     * then applies CX04's rules: the entry buttons open, remark is locked, saleorg is required,
     * and the buyamount column header gains an asterisk.
     */
    @Test
    void promotionTypeClearsEntriesAndAppliesLinkAndFieldRules() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX02", "click addproductrow", "click addsaleobject",
                "click addorderobject", "click addexcitem", "set promotetype CX04", "show");
        assertEquals("", form.line("entryentity["));
        assertEquals("", form.line("salescopeentry["));
        assertEquals("", form.line("orderscopeentry["));
        assertEquals("", form.line("exceptionentry["));
        assertFalse(form.line("locked:").contains("addproductrow"));
        assertTrue(form.line("locked:").endsWith(" remark"));
        assertEquals("hidden: addgiftrow addladderrow customer customerclass exceptionmaterial excmaterialmodule "
                + "excmaterialnumber item itemmodule itemnumber materialgroupnumber materialmodule materialnumber "
                + "salechannel tablw", form.line("hidden:"));
        assertEquals("required: saleorg", form.line("required:"));
        assertEquals("column buyamount header: 购买金额*", form.line("column"));
    }

    /**
     * Each type is chosen after another type, so the expected lists also show that nothing from
     * the earlier type lingers. CX01 locks the material fields and requires salechannel. CX03
     * locks the item fields and requires saleorg.
     */
    @Test
    void promotionLinksAAndBShowLockAndRequireTheirOwnFields() throws Exception {
        PolicyForm linkA = PolicyForm.run("set promotetype CX04", "set promotetype CX01", "show");
        assertEquals("locked: exceptionmaterial excmaterialmodule excmaterialnumber material materialgroup "
                + "materialgroupnumber materialmodule materialnumber", linkA.line("locked:"));
        assertEquals("hidden: addladderrow customer customerclass exceptionmaterial excmaterialmodule excmaterialnumber "
                + "materialgroupnumber materialmodule materialnumber saleorg", linkA.line("hidden:"));
        assertEquals("required: salechannel", linkA.line("required:"));
        PolicyForm linkB = PolicyForm.run("set promotetype CX01", "set promotetype CX03", "show");
        assertEquals("locked: exceptionitem excitemmodule excitemnumber item itemclass itemclassnumber itemmodule itemnumber",
                linkB.line("locked:"));
        assertEquals("hidden: addgiftrow channelclass exceptionitem excitemmodule excitemnumber itemclassnumber itemmodule "
                + "itemnumber orderchannel salechannel tablw", linkB.line("hidden:"));
        assertEquals("required: saleorg", linkB.line("required:"));
    }

    /**
     * The main row with CXCL0001 locks the fields of the strategies it lacks, plus the gift
     * fields. The gift row locks the buy, ladder, minimum and strategy fields. The hidden list
     * matches that of a new CX01 policy.
     */
    @Test
    void savedPolicyOpensWithRowsLockedByRowTypeAndStrategies() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX01", "click addproductrow", "set prostrategy CXCL0001 0",
                "click addgiftrow", "save", "open " + PolicyForm.FIRST_SAVED, "show");
        assertEquals("saved " + PolicyForm.FIRST_SAVED, form.line("saved"));
        assertEquals("entryentity[0]: rowtype=A promotiongroupno=01 pggroupno=P01 prioritydetail=YXJ01 procondition=购买数量 "
                + "prostrategy=CXCL0001", form.line("entryentity[0]"));
        assertEquals("locked entryentity[0]: discounttate fixeddisctamount isfixeddisctcycle isperpricecycle ispropricecycle "
                + "pggroupno pricedisctamt prounitprice thatgiftexcprice thatgiftqty totaldiscount typeingroup",
                form.line("locked entryentity[0]"));
        assertEquals("locked entryentity[1]: buyamount buymutiple buyqty discounttate fixeddisctamount iscycleaccount "
                + "isfixeddisctcycle isperpricecycle ispropricecycle laddermaxamount laddermaxbase laddermaxqty "
                + "ladderminamount ladderminbase ladderminqty minbuypiece minlimitamount minlimitqty pricedisctamt "
                + "prostrategy prounitprice thisgiftqty totaldiscount", form.line("locked entryentity[1]"));
        assertEquals("hidden: addladderrow customer customerclass exceptionmaterial excmaterialmodule excmaterialnumber "
                + "materialgroupnumber materialmodule materialnumber saleorg", form.line("hidden:"));
    }

    /**
     * A reopened CX04 row locks its product fields (item, itemclass, material, materialgroup, unit
     * and auxpty). A CX03 row locks prostrategy itself but leaves pggroupno and fixeddisctamount
     * open.
     */
    @Test
    void savedPolicyLocksWholeOrderProductsAndASingleStrategy() throws Exception {
        PolicyForm wholeOrder = PolicyForm.run("set promotetype CX04", "click addproductrow", "save",
                "open " + PolicyForm.FIRST_SAVED, "show");
        assertEquals("locked entryentity[0]: auxpty discounttate fixeddisctamount iscycleaccount isfixeddisctcycle "
                + "isperpricecycle ispropricecycle item itemclass material materialgroup pggroupno pricedisctamt prounitprice "
                + "thatgiftexcprice thatgiftqty thisgiftqty totaldiscount typeingroup unit",
                wholeOrder.line("locked entryentity[0]"));
        PolicyForm singleStrategy = PolicyForm.run("set promotetype CX03", "click addproductrow", "save",
                "open " + PolicyForm.FIRST_SAVED, "show");
        assertEquals("locked entryentity[0]: discounttate iscycleaccount isperpricecycle ispropricecycle pricedisctamt "
                + "prostrategy prounitprice thatgiftexcprice thatgiftqty thisgiftqty totaldiscount typeingroup",
                singleStrategy.line("locked entryentity[0]"));
    }

    /**
     * Row 1 copies row 0's buy, strategy, discount and remark values. Gift row 2 gets pggroupno
     * G01, prostrategy CXCL0002 and the remark, and row 3 carries row 2's gift values. The later
     * gift row also locks its rowtype, remark and group times.
     */
    @Test
    void ruleRowsGetTheirDefaultsAndCarryTheLastRow() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX02", "click addproductrow",
                "set prostrategy CXCL0001,CXCL0003 0", "set buyqty 5 0", "set discounttate 0.9 0", "set remark r 0",
                "click addproductrow", "click addgiftrow", "set typeingroup ZN01 2", "set thatgiftqty 3 2",
                "click addgiftrow", "show");
        assertEquals("entryentity[1]: rowtype=A promotiongroupno=01 ladderno=S1 pggroupno=P01 prioritydetail=YXJ01 "
                + "procondition=购买金额 buyqty=5 prostrategy=CXCL0001,CXCL0003 discounttate=0.9 remark=r",
                form.line("entryentity[1]"));
        assertEquals("entryentity[2]: rowtype=B promotiongroupno=01 ladderno=S1 pggroupno=G01 prioritydetail=YXJ01 "
                + "prostrategy=CXCL0002 typeingroup=ZN01 thatgiftqty=3 remark=r", form.line("entryentity[2]"));
        assertEquals("entryentity[3]: rowtype=B promotiongroupno=01 ladderno=S1 pggroupno=G01 prioritydetail=YXJ01 "
                + "prostrategy=CXCL0002 typeingroup=ZN01 thatgiftqty=3 remark=r", form.line("entryentity[3]"));
        assertEquals("locked entryentity[3]: buyamount buymutiple buyqty discounttate fixeddisctamount iscycleaccount "
                + "isfixeddisctcycle isperpricecycle ispropricecycle itemclass laddermaxamount laddermaxbase laddermaxqty "
                + "ladderminamount ladderminbase ladderminqty materialgroup minbuypiece minlimitamount minlimitqty "
                + "pricedisctamt proendtime prostarttime prostrategy prounitprice remark rowtype thisgiftqty totaldiscount",
                form.line("locked entryentity[3]"));
    }

    /**
     * CX01 rows get no ladderno. CX03 rows get ladder S1, procondition 购买份数 and a locked, preset
     * CXCL0004, with pggroupno and fixeddisctamount left open. A new CX04 row already locks its
     * product fields.
     */
    @Test
    void ruleRowDefaultsFollowLadderTypeObjectAndStrategies() throws Exception {
        PolicyForm noLadder = PolicyForm.run("set promotetype CX01", "click addproductrow", "show");
        assertEquals("entryentity[0]: rowtype=A promotiongroupno=01 pggroupno=P01 prioritydetail=YXJ01 procondition=购买数量",
                noLadder.line("entryentity[0]"));
        PolicyForm singleStrategy = PolicyForm.run("set promotetype CX03", "click addproductrow", "show");
        assertEquals("entryentity[0]: rowtype=A promotiongroupno=01 ladderno=S1 pggroupno=P01 prioritydetail=YXJ01 "
                + "procondition=购买份数 prostrategy=CXCL0004", singleStrategy.line("entryentity[0]"));
        assertTrue(singleStrategy.line("locked entryentity[0]").contains(" prostrategy "));
        assertFalse(singleStrategy.line("locked entryentity[0]").contains(" pggroupno "));
        assertFalse(singleStrategy.line("locked entryentity[0]").contains("fixeddisctamount"));
        PolicyForm wholeOrder = PolicyForm.run("set promotetype CX04", "click addproductrow", "show");
        assertTrue(wholeOrder.line("locked entryentity[0]").matches(".* item itemclass material materialgroup pggroupno .* unit"));
    }

    /**
     * The ladder copy keeps row 0's item, material, unit, auxpty and strategy. Its minimums start
     * at the old maximums, so ladderminqty is 10 (not 5) and ladderminamount is 500. Its maximums
     * are left empty and unlocked.
     */
    @Test
    void ladderRowsCopySelectedMainRowsToTheNextLadder() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX02", "click addproductrow", "set item I01 0",
                "set ladderminqty 5 0", "set laddermaxqty 10 0", "set laddermaxamount 500 0", "set prostrategy CXCL0003 0",
                "select entryentity 0", "click addladderrow", "show");
        assertEquals("entryentity[1]: rowtype=A item=I01 material=M01 unit=BOX auxpty=AUX01 promotiongroupno=01 ladderno=S2 "
                + "pggroupno=P01 prioritydetail=YXJ01 procondition=购买金额 ladderminqty=10 ladderminamount=500 "
                + "prostrategy=CXCL0003", form.line("entryentity[1]"));
        assertFalse(form.line("locked entryentity[1]").contains("laddermax"));
    }

    /**
     * The CX01 selection is lost with the rows when the type changes, so the first click finds
     * nothing ticked. Selecting row 0 adds ladder row 2. Rows 0 and 2 lie in ladders S1 and S2,
     * and row 1 is a gift row, so both later clicks are refused and row 3 never appears.
     */
    @Test
    void ladderRowsRefuseNoSelectionOtherLaddersAndGiftRows() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX01", "click addproductrow", "select entryentity 0",
                "set promotetype CX02", "click addproductrow", "click addgiftrow", "click addladderrow",
                "select entryentity 0", "click addladderrow", "select entryentity 0,2", "click addladderrow",
                "select entryentity 0,1", "click addladderrow", "show");
        assertTrue(form.text().contains("> click addladderrow\ntip: 请勾选要复制的主产品行。\n> select entryentity 0\n"
                + "> click addladderrow\n> select entryentity 0,2\n> click addladderrow\ntip: 请勾选同一阶梯的对象行。\n"
                + "> select entryentity 0,1\n> click addladderrow\ntip: 勾选赠品行不允许新增阶梯行，请勾选主产品行。"));
        assertEquals("", form.line("entryentity[3]"));
    }

    /**
     * Clearing the item removes unit and auxpty but leaves material M01 on the row.
     */
    @Test
    void itemBringsUnitMaterialAndAuxPropertyAndClearingItTakesThemAway() throws Exception {
        PolicyForm item = PolicyForm.run("set promotetype CX01", "click addproductrow", "set item I01 0", "show");
        assertTrue(item.line("entryentity[0]").contains(" item=I01 material=M01 unit=BOX auxpty=AUX01 "));
        assertFalse(item.line("locked entryentity[0]").contains("auxpty"));
        PolicyForm cleared = PolicyForm.run("set promotetype CX01", "click addproductrow", "set item I01 0",
                "set item - 0", "show");
        assertEquals("entryentity[0]: rowtype=A material=M01 promotiongroupno=01 pggroupno=P01 prioritydetail=YXJ01 "
                + "procondition=购买数量", cleared.line("entryentity[0]"));
    }

    /**
     * Material M01 allows auxpty AUX02. Switching to M02 sets unit PCS and locks auxpty, so AUX01
     * is refused while the earlier AUX02 stays.
     */
    @Test
    void materialSetsUnitAndOpensAuxPropertyOnlyWhenItUsesThem() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX03", "click addproductrow", "set material M01 0",
                "set auxpty AUX02 0", "set material M02 0", "set auxpty AUX01 0", "show");
        assertTrue(form.text().contains("> set auxpty AUX02 0\n> set material M02 0\n> set auxpty AUX01 0\n"
                + "refused: auxpty is locked"));
        assertTrue(form.line("entryentity[0]").contains(" material=M02 unit=PCS auxpty=AUX02 "));
    }

    /**
     * A material group keeps the material but clears unit and auxpty and locks both. An item class
     * keeps item and material and clears the unit, yet only auxpty is locked.
     */
    @Test
    void productClassesClearAndLockUnitAndAuxProperty() throws Exception {
        PolicyForm group = PolicyForm.run("set promotetype CX03", "click addproductrow", "set material M01 0",
                "set materialgroup MG01 0", "show");
        assertTrue(group.line("entryentity[0]").contains(" materialgroup=MG01 material=M01 promotiongroupno"));
        assertTrue(group.line("locked entryentity[0]").matches("locked entryentity\\[0]: auxpty .* unit"));
        PolicyForm itemClass = PolicyForm.run("set promotetype CX01", "click addproductrow", "set item I01 0",
                "set itemclass IC01 0", "show");
        assertTrue(itemClass.line("entryentity[0]").contains(" itemclass=IC01 item=I01 material=M01 promotiongroupno"));
        assertTrue(itemClass.line("locked entryentity[0]").startsWith("locked entryentity[0]: auxpty "));
        assertFalse(itemClass.line("locked entryentity[0]").matches(".* unit\\b.*"));
    }

    /**
     * A row whose group number was cleared takes the row before it, remark included, once a
     * product is set. Its group number is the next one: 01 gives 02 on row 1, and 02 gives 03 on
     * row 2.
     */
    @Test
    void productOnRowWithoutGroupCopiesTheRowBeforeWithTheNextGroupNumber() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX01", "click addproductrow", "set remark r 0",
                "click addproductrow", "set promotiongroupno - 1", "set item I02 1", "click addproductrow",
                "set promotiongroupno - 2", "set item I02 2", "show");
        assertEquals("entryentity[1]: rowtype=A item=I02 material=M02 unit=PCS promotiongroupno=02 pggroupno=P01 "
                + "prioritydetail=YXJ01 procondition=购买数量 remark=r", form.line("entryentity[1]"));
        assertTrue(form.line("entryentity[2]").contains(" promotiongroupno=03 "));
    }

    /**
     * With all seven strategies, both main rows lock only rowtype, pggroupno and the three gift
     * fields. Row 1 receives the full strategy list.
     */
    @Test
    void strategiesOpenTheirFieldsAndGoToTheGroupsMainRows() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX02", "click addproductrow", "click addproductrow",
                "set prostrategy CXCL0001,CXCL0002,CXCL0003,CXCL0004,CXCL0005,CXCL0006,CXCL0007 0", "show");
        assertEquals("locked entryentity[0]: pggroupno rowtype thatgiftexcprice thatgiftqty typeingroup",
                form.line("locked entryentity[0]"));
        assertEquals("locked entryentity[1]: pggroupno rowtype thatgiftexcprice thatgiftqty typeingroup",
                form.line("locked entryentity[1]"));
        assertTrue(form.line("entryentity[1]").contains(
                " prostrategy=CXCL0001,CXCL0002,CXCL0003,CXCL0004,CXCL0005,CXCL0006,CXCL0007"));
    }

    /**
     * Reducing row 0 to CXCL0003 and CXCL0006 clears its gift quantity, flags, fixed amount and
     * prices, and locks those fields. Gift row 1 also loses its item and gift values, keeping only
     * its defaults and CXCL0002.
     */
    @Test
    void droppingStrategiesLocksAndClearsTheirFieldsAndTheGroupsGifts() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX02", "click addproductrow",
                "set prostrategy CXCL0001,CXCL0002,CXCL0004,CXCL0005,CXCL0007 0", "set thisgiftqty 1 0",
                "set iscycleaccount true 0", "set fixeddisctamount 10 0", "set pricedisctamt 2 0", "set prounitprice 8 0",
                "set isthatcycleaccount true 0", "click addgiftrow", "set item I02 1", "set typeingroup ZN02 1",
                "set thatgiftqty 2 1", "set prostrategy CXCL0003,CXCL0006 0", "show");
        assertEquals("entryentity[0]: rowtype=A promotiongroupno=01 ladderno=S1 pggroupno=P01 prioritydetail=YXJ01 "
                + "procondition=购买金额 prostrategy=CXCL0003,CXCL0006", form.line("entryentity[0]"));
        assertEquals("entryentity[1]: rowtype=B promotiongroupno=01 ladderno=S1 pggroupno=G01 prioritydetail=YXJ01 "
                + "prostrategy=CXCL0002", form.line("entryentity[1]"));
        assertEquals("locked entryentity[0]: fixeddisctamount iscycleaccount isfixeddisctcycle isperpricecycle "
                + "ispropricecycle isthatcycleaccount pggroupno pricedisctamt prounitprice rowtype thatgiftexcprice "
                + "thatgiftqty thisgiftqty typebetgroup typeingroup", form.line("locked entryentity[0]"));
    }
}
