/*
 * Drives the promotion policy form through PolicyForm.run and checks the printed transcript and
 * state. The tests cover how values typed on one rule row spread to the other rows of the same
 * group or ladder, and which edits are refused with a tip or error and left empty. They also cover
 * which field changes clear dependent values, how sales-scope edits empty the order scope, what
 * exception items fill in, and what each lookup offers. Each run starts a fresh form on the
 * example data, so no test depends on another. In the transcript every command appears after "> ",
 * followed by any tip, error or refusal it caused.
 */
package kd.occ.ocdpm.formplugin.promtion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Group sync, checks, clearing, sales and order scope, exception items, lookups.
 */
class PromotionChecksTest {

    /**
     * Values are set on rows 0, 1 and 2, and the assertions read rows 1 and 3, so everything they
     * show arrived by spreading through group 01 rather than by being typed there.
     */
    @Test
    void groupValuesGoToTheRowsOfTheGroup() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX01", "click addproductrow", "set prostrategy CXCL0001,CXCL0002 0",
                "click addproductrow", "click addgiftrow", "click addgiftrow", "set buyqty 10 0", "set buymutiple 2 0",
                "set iscycleaccount true 0", "set minlimitqty 20 0", "set typeingroup ZN01 2", "set thatgiftqty 3 2",
                "set typebetgroup ZJ01 0", "set remark abc 1", "set prioritydetail YXJ02 0", "show");
        // Main row 1 takes the buy values of row 0 and the remark of row 1. The shared
        // typebetgroup and prioritydetail arrive too, but none of the gift fields of row 2.
        assertEquals("entryentity[1]: rowtype=A promotiongroupno=01 pggroupno=P01 prioritydetail=YXJ02 procondition=购买数量 "
                + "buyqty=10 buymutiple=2 minlimitqty=20 prostrategy=CXCL0001,CXCL0002 iscycleaccount=true typebetgroup=ZJ01 "
                + "remark=abc", form.line("entryentity[1]"));
        // Gift row 3 takes typeingroup and thatgiftqty from gift row 2. It keeps prostrategy
        // CXCL0002 and not the CXCL0001 of the main rows.
        assertEquals("entryentity[3]: rowtype=B promotiongroupno=01 pggroupno=G01 prioritydetail=YXJ02 prostrategy=CXCL0002 "
                + "typeingroup=ZN01 thatgiftqty=3 typebetgroup=ZJ01 remark=abc", form.line("entryentity[3]"));
    }

    /**
     * Row 2 is the ladder copy of row 0 and gets ladderno S2. The values set on row 0,
     * laddermaxqty included, reach row 1 (still S1) but not row 2.
     */
    @Test
    void ladderTypeKeepsRuleValuesToTheSameLadder() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX02", "click addproductrow", "click addproductrow",
                "select entryentity 0", "click addladderrow", "set buyqty 4 0", "set buymutiple 3 0", "set laddermaxqty 9 0",
                "show");
        assertEquals("entryentity[1]: rowtype=A promotiongroupno=01 ladderno=S1 pggroupno=P01 prioritydetail=YXJ01 "
                + "procondition=购买金额 buyqty=4 buymutiple=3 laddermaxqty=9", form.line("entryentity[1]"));
        assertEquals("entryentity[2]: rowtype=A promotiongroupno=01 ladderno=S2 pggroupno=P01 prioritydetail=YXJ01 "
                + "procondition=购买金额", form.line("entryentity[2]"));
    }

    /**
     * Unlike the ZN01 case above, where thatgiftqty 3 spread to the other gift row, ZN02 spreads
     * alone and row 2 gets no thatgiftqty.
     */
    @Test
    void giftQuantityGoesWithTheFixedQuantityGiftTypeOnly() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX01", "click addproductrow", "click addgiftrow",
                "click addgiftrow", "set typeingroup ZN02 1", "set thatgiftqty 3 1", "show");
        assertEquals("entryentity[2]: rowtype=B promotiongroupno=01 pggroupno=G01 prioritydetail=YXJ01 prostrategy=CXCL0002 "
                + "typeingroup=ZN02", form.line("entryentity[2]"));
    }

    /**
     * Row 1 is moved to P02 while row 0 stays P01. Row 1 then gets buymutiple 2, but neither
     * buyqty 5 nor the fixed amount 7.
     */
    @Test
    void buyValuesGoWhereTheGiftGroupMatchesAndAPGroupTakesItsFixedAmount() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX03", "click addproductrow", "click addproductrow",
                "set fixeddisctamount 7 0", "set pggroupno P02 1", "set buyqty 5 0", "set buymutiple 2 0", "show");
        assertEquals("entryentity[1]: rowtype=A promotiongroupno=01 ladderno=S1 pggroupno=P02 prioritydetail=YXJ01 "
                + "procondition=购买份数 buymutiple=2 prostrategy=CXCL0004", form.line("entryentity[1]"));
        // Moving row 1 back to P01 gives it row 0's fixeddisctamount 7 again.
        PolicyForm back = PolicyForm.run("set promotetype CX03", "click addproductrow", "click addproductrow",
                "set fixeddisctamount 7 0", "set pggroupno P02 1", "set pggroupno P01 1", "show");
        assertTrue(back.line("entryentity[1]").endsWith(" pggroupno=P01 prioritydetail=YXJ01 procondition=购买份数 "
                + "prostrategy=CXCL0004 fixeddisctamount=7"));
    }

    /**
     * Both refused edits print the same tip. The refused expirationdate leaves the field empty
     * rather than restoring 2030-01-31, so the header ends with no expirationdate at all. Dates
     * typed without a time get 00:00:00.
     */
    @Test
    void headerDatesMustRunForward() throws Exception {
        PolicyForm form = PolicyForm.run("set expirationdate 2030-01-31", "set effectivedate 2030-02-01",
                "set effectivedate 2030-01-01", "set expirationdate 2029-12-31", "show");
        assertTrue(form.text().contains("> set effectivedate 2030-02-01\ntip: 生效时间必须在失效时间之前。"));
        assertTrue(form.text().contains("> set expirationdate 2029-12-31\ntip: 生效时间必须在失效时间之前。"));
        assertEquals("header: org=100000 effectivedate=2030-01-01 00:00:00", form.line("header:"));
    }

    /**
     * The header runs from 2030-01-01 00:00:00 to 2030-01-31 23:59:59. A start of 2029-12-31 or
     * 2030-02-01 and an end of 2030-02-01 fall outside it. The end 2030-01-20 passes with no tip,
     * and then a start of 2030-01-21 lies after that end. The accepted pair is checked on row 1,
     * so group times spread to the group's other row.
     */
    @Test
    void groupTimesMustLieInTheHeaderDatesAndGoToTheGroup() throws Exception {
        PolicyForm form = PolicyForm.run("set expirationdate 2030-01-31 23:59:59", "set effectivedate 2030-01-01",
                "set promotetype CX02", "click addproductrow", "click addproductrow", "set prostarttime 2029-12-31 0",
                "set prostarttime 2030-02-01 0", "set proendtime 2030-02-01 0", "set proendtime 2030-01-20 0",
                "set prostarttime 2030-01-21 0", "set prostarttime 2030-01-05 0", "show");
        assertTrue(form.text().contains("> set prostarttime 2029-12-31 0\ntip: 促销组的开始时间必须在促销政策生效时间和失效时间之间。\n"
                + "> set prostarttime 2030-02-01 0\ntip: 促销组的开始时间必须在促销政策生效时间和失效时间之间。\n"
                + "> set proendtime 2030-02-01 0\ntip: 促销组的结束时间必须在促销政策生效时间和失效时间之间。\n"
                + "> set proendtime 2030-01-20 0\n"
                + "> set prostarttime 2030-01-21 0\ntip: 促销组的开始时间必须在促销组的结束时间之后。\n"));
        assertTrue(form.line("entryentity[1]").endsWith(" prostarttime=2030-01-05 00:00:00 proendtime=2030-01-20 00:00:00"));
    }

    /**
     * Setting a field to "-" clears it. A scope start is refused while the header dates are empty.
     * An end of 2030-01-10 before the start 2030-01-20 is refused, and so is an end of 2030-02-10
     * beyond the header's 2030-01-31, so only the start is kept.
     */
    @Test
    void salesScopeTimesNeedTheHeaderDatesAndAStartBeforeTheEnd() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX01", "click addsaleobject", "set effectivedate -",
                "set starttime 2030-01-05 0", "set expirationdate 2030-01-31", "set effectivedate 2030-01-01",
                "set starttime 2030-01-20 0", "set endtime 2030-01-10 0", "set endtime 2030-02-10 0", "show");
        assertTrue(form.text().contains("> set starttime 2030-01-05 0\ntip: 请先填写表头的生效时间和失效时间。"));
        assertTrue(form.text().contains("> set endtime 2030-01-10 0\ntip: 销售主体的开始时间必须在促销组的结束时间之后。\n"
                + "> set endtime 2030-02-10 0\ntip: 销售主体的结束时间必须在促销政策生效时间和失效时间之间。"));
        assertEquals("salescopeentry[0]: starttime=2030-01-20 00:00:00", form.line("salescopeentry[0]"));
    }

    /**
     * The checks are strict: a maximum base of 3 against a minimum of 3 is refused just like 100
     * against 200. Tips count rows from 1, so row 0 is "第1行". Only the three minimums survive.
     */
    @Test
    void ladderMaximumsMustExceedTheirMinimums() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX02", "click addproductrow", "set ladderminamount 200 0",
                "set laddermaxamount 100 0", "set ladderminbase 3 0", "set laddermaxbase 3 0", "set ladderminqty 5 0",
                "set laddermaxqty 4 0", "show");
        assertTrue(form.text().contains("> set laddermaxamount 100 0\ntip: 促销规则第1行：阶梯最大金额必须大于阶梯最小金额。\n"
                + "> set ladderminbase 3 0\n> set laddermaxbase 3 0\ntip: 促销规则第1行：阶梯最大份数必须大于阶梯最小份数。\n"
                + "> set ladderminqty 5 0\n> set laddermaxqty 4 0\ntip: 促销规则第1行：阶梯最大数量必须大于阶梯最小数量。"));
        assertTrue(form.line("entryentity[0]").endsWith(" ladderminbase=3 ladderminqty=5 ladderminamount=200"));
    }

    /**
     * A minlimitqty set before iscycleaccount is on is cleared with a tip. Once the flag is on, 10
     * equal to buyqty 10 is an error, and 11 is kept.
     */
    @Test
    void minimumPurchasesNeedACycleFlagAndMustExceedTheBuyCondition() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX01", "click addproductrow", "set prostrategy CXCL0001 0",
                "set buyqty 10 0", "set minlimitqty 20 0", "set iscycleaccount true 0", "set minlimitqty 10 0",
                "set minlimitqty 11 0", "show");
        assertTrue(form.text().contains("> set minlimitqty 20 0\ntip: 促销规则第1行中：最小起买数量已清空,请先在该行后面的对应策略"
                + "“是否循环计算”中至少开启一个，才允许填写最小起买数量。"));
        assertTrue(form.text().contains("> set minlimitqty 10 0\nerror: 促销政策规则第[1]行：最小起买数量必须大于购买条件数量。"));
        assertTrue(form.line("entryentity[0]").contains(" buyqty=10 minlimitqty=11 "));
    }

    /**
     * Changing the group number keeps ladderno, pggroupno and procondition, but drops
     * prioritydetail, the strategies, buy, discount, ladder and remark values.
     */
    @Test
    void newPromotionGroupNumberClearsTheRowsRuleValues() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX02", "click addproductrow", "set prostrategy CXCL0001,CXCL0003 0",
                "set buyqty 4 0", "set discounttate 0.9 0", "set remark r 0", "set ladderminqty 2 0",
                "set promotiongroupno 02 0", "show");
        assertEquals("entryentity[0]: rowtype=A promotiongroupno=02 ladderno=S1 pggroupno=P01 procondition=购买金额",
                form.line("entryentity[0]"));
    }

    /**
     * Unlike a group change, a new ladder number keeps remark and prioritydetail while it clears
     * the strategies, buyqty and discounttate.
     */
    @Test
    void newLadderNumberClearsBuyLadderAndStrategyValues() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX02", "click addproductrow", "set prostrategy CXCL0003 0",
                "set buyqty 4 0", "set discounttate 0.9 0", "set remark r 0", "set ladderno S3 0", "show");
        assertEquals("entryentity[0]: rowtype=A promotiongroupno=01 ladderno=S3 pggroupno=P01 prioritydetail=YXJ01 "
                + "procondition=购买金额 remark=r", form.line("entryentity[0]"));
    }

    /**
     * Moving a gift row to G02 clears typeingroup and thatgiftqty but keeps prostrategy CXCL0002.
     */
    @Test
    void newGiftGroupNumberClearsTheGiftValuesOfAGiftRow() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX01", "click addproductrow", "click addgiftrow",
                "set typeingroup ZN01 1", "set thatgiftqty 2 1", "set pggroupno G02 1", "show");
        assertEquals("entryentity[1]: rowtype=B promotiongroupno=01 pggroupno=G02 prioritydetail=YXJ01 prostrategy=CXCL0002",
                form.line("entryentity[1]"));
    }

    /**
     * On a reopened policy, turning gift row 1 into type A resets pggroupno to P01 and
     * procondition from x to 购买数量, and locks pggroupno. The second run turns a main row into type
     * B and pggroupno stays open.
     */
    @Test
    void rowTypeOfAnOpenedPolicySetsTheGiftGroupAndCondition() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX01", "click addproductrow", "click addgiftrow", "save",
                "open " + PolicyForm.FIRST_SAVED, "set procondition x 1", "set rowtype A 1", "show");
        assertTrue(form.line("entryentity[1]").startsWith("entryentity[1]: rowtype=A promotiongroupno=01 pggroupno=P01 "
                + "prioritydetail=YXJ01 procondition=购买数量 "));
        assertTrue(form.line("locked entryentity[1]").contains(" pggroupno "));
        PolicyForm gift = PolicyForm.run("set promotetype CX01", "click addproductrow", "save",
                "open " + PolicyForm.FIRST_SAVED, "set rowtype B 0", "show");
        assertFalse(gift.line("locked entryentity[0]").contains(" pggroupno "));
    }

    /**
     * Setting salechannel CH01 gives no tip because no order rows exist yet. After an order row is
     * added, changing the channel to CH02 prints the tip and removes every order row.
     */
    @Test
    void salesScopeChangesClearTheOrderScope() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX01", "click addsaleobject", "set salechannel CH01 0",
                "click addorderobject", "set salechannel CH02 0", "show");
        assertTrue(form.text().contains("> click addsaleobject\n> set salechannel CH01 0\n> click addorderobject\n"
                + "> set salechannel CH02 0\ntip: 销售渠道/销售组织发生改变,已清空当前订货对象，请重新选择订货对象。"));
        assertEquals("salescopeentry[0]: salechannel=CH02", form.line("salescopeentry[0]"));
        assertEquals("", form.line("orderscopeentry["));
        // Under CX04, deleting the selected sales row also prints the tip and leaves both scope
        // tables empty.
        PolicyForm deleted = PolicyForm.run("set promotetype CX04", "click addsaleobject", "set saleorg ORG01 0",
                "click addorderobject", "select salescopeentry 0", "click deletesaleobject", "show");
        assertTrue(deleted.text().contains("> click deletesaleobject\ntip: 销售渠道/销售组织发生改变"));
        assertEquals("", deleted.line("salescopeentry["));
        assertEquals("", deleted.line("orderscopeentry["));
    }

    /**
     * Picking item I02 fills material M02 and unit PCS. Under CX03, material M01 fills unit KG,
     * and clearing the material clears the unit too. The first show is checked through text()
     * because line() returns the last match.
     */
    @Test
    void exceptionItemsBringUnitAndMaterial() throws Exception {
        PolicyForm item = PolicyForm.run("set promotetype CX01", "click addexcitem", "set exceptionitem I02 0", "show");
        assertEquals("exceptionentry[0]: exceptionitem=I02 exceptionmaterial=M02 exceptionunit=PCS",
                item.line("exceptionentry[0]"));
        PolicyForm material = PolicyForm.run("set promotetype CX03", "click addexcitem", "set exceptionmaterial M01 0",
                "show", "set exceptionmaterial - 0", "show");
        assertTrue(material.text().contains("exceptionentry[0]: exceptionmaterial=M01 exceptionunit=KG"));
        assertEquals("exceptionentry[0]:", material.line("exceptionentry[0]"));
    }

    /**
     * Under CX02, a gift row's pggroupno offers G01 and G02, and a main row offers items I01 and
     * I02 and all seven strategies. Once org is cleared, the item lookup offers nothing.
     */
    @Test
    void lookupsOfRuleRowsAreFiltered() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX02", "click addproductrow", "click addgiftrow",
                "f7 pggroupno 1", "f7 item 0", "f7 prostrategy 0", "set org -", "f7 item 0");
        assertTrue(form.text().contains("f7 pggroupno: G01 G02\n> f7 item 0\nf7 item: I01 I02\n> f7 prostrategy 0\n"
                + "f7 prostrategy: CXCL0001 CXCL0002 CXCL0003 CXCL0004 CXCL0005 CXCL0006 CXCL0007\n> set org -\n"
                + "> f7 item 0\nf7 item: (none)"));
        // "new" starts a second policy in the same runner. Under CX01 only CXCL0001 and CXCL0002
        // are offered; under CX03 the main row offers M01 and M02 and groups P01 and P02.
        PolicyForm linkB = PolicyForm.run("set promotetype CX01", "click addproductrow", "f7 prostrategy 0",
                "new", "set promotetype CX03", "click addproductrow", "f7 material 0", "f7 pggroupno 0");
        assertTrue(linkB.text().contains("f7 prostrategy: CXCL0001 CXCL0002\n"));
        assertTrue(linkB.text().endsWith("f7 material: M01 M02\n> f7 pggroupno 0\nf7 pggroupno: P01 P02"));
    }

    /**
     * An order row with no sales row offers no channels. After sales channel CH01, a new order row
     * offers CH03 and CH05. Once CH03 and CC01 are set on that row, the lookups offer CH05 and
     * CC02 only.
     */
    @Test
    void lookupsOfTheScopesAreFiltered() throws Exception {
        PolicyForm form = PolicyForm.run("set promotetype CX01", "click addorderobject", "f7 orderchannel 0",
                "select orderscopeentry 0", "click deleteorderobject", "click addsaleobject", "f7 salechannel 0",
                "set salechannel CH01 0", "click addorderobject", "f7 orderchannel 0", "set orderchannel CH03 0",
                "set channelclass CC01 0", "f7 orderchannel 0", "f7 channelclass 0");
        assertTrue(form.text().contains("> f7 orderchannel 0\nf7 orderchannel: (none)\n"));
        assertTrue(form.text().contains("> f7 salechannel 0\nf7 salechannel: CH01\n"));
        assertTrue(form.text().contains("> click addorderobject\n> f7 orderchannel 0\nf7 orderchannel: CH03 CH05\n"));
        assertTrue(form.text().endsWith("f7 orderchannel: CH05\n> f7 channelclass 0\nf7 channelclass: CC02"));
        // Under CX04 the order channels depend on saleorg: none before ORG01 and CH02 after it.
        // Once row 0 takes CH02, order row 1 is offered nothing.
        PolicyForm linkC = PolicyForm.run("set promotetype CX04", "click addsaleobject", "click addorderobject",
                "f7 orderchannel 0", "f7 saleorg 0", "set saleorg ORG01 0", "click addorderobject", "f7 orderchannel 0",
                "set orderchannel CH02 0", "click addorderobject", "f7 orderchannel 1");
        assertTrue(linkC.text().contains("> f7 orderchannel 0\nf7 orderchannel: (none)\n> f7 saleorg 0\n"));
        assertEquals("f7 saleorg: 100000 ORG01 ORG02", linkC.line("f7 saleorg"));
        assertTrue(linkC.text().contains("> f7 orderchannel 0\nf7 orderchannel: CH02\n"));
        assertTrue(linkC.text().endsWith("> f7 orderchannel 1\nf7 orderchannel: (none)"));
        // The customer lookup stays empty until a sales row exists, even one with no values set.
        PolicyForm customer = PolicyForm.run("set promotetype CX03", "click addorderobject", "f7 customer 0",
                "click addsaleobject", "f7 customer 0");
        assertTrue(customer.text().endsWith("f7 customer: (none)\n> click addsaleobject\n> f7 customer 0\nf7 customer: CU01"));
    }
}
