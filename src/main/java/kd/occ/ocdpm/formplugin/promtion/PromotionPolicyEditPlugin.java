package kd.occ.ocdpm.formplugin.promtion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;
import kd.occ.ocdpm.business.promotion.OcdpmPromotePolicyHelper;
import kd.occ.ocdpm.common.enums.PromoteLadderType;
import kd.occ.ocdpm.common.enums.PromoteLinkEnum;
import kd.occ.ocdpm.common.enums.PromotionRowTypeEnum;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select can narrow the list shown by each
 * lookup field registered through addF7Listeners.
 */
public class PromotionPolicyEditPlugin extends OcbaseBillPlugin implements BeforeF7SelectListener {

    /**
     * Assistant-data entity used to look up and create promotion group numbers and ladder numbers,
     * each in its own fixed group.
     */
    public static final String ASSISTANTDATA = "bos_assistantdata_detail";
    /**
     * Item info entity key; it is declared here but not referenced by the methods that follow.
     */
    public static final String OCC_ITEMINFO = "ocdbd_iteminfo";
    /**
     * Channel authorization entity, queried by filterSaleChannel and filterOrderChannel to work
     * out which channels an organization or channel may pick.
     */
    public static final String OCDBD_CHANNEL_AUTHORIZE = "ocdbd_channel_authorize";
    /**
     * Promotion strategy entity, loaded by id to give gift rows their fixed default strategy.
     */
    public static final String OCDPM_PROMOTIONSTRATEGY = "ocdpm_promotionstrategy";
    /**
     * Material entity, queried with ORM in changedItem to read a material's auxiliary property.
     */
    public static final String BD_MATERIAL = "bd_material";


    /**
     * 注册F7字段监听
     */
    protected static final String[] f7FieldKeys = new String[]{
            "pggroupno", "item", "material", "saleorg", "salechannel", "customer",
            "customerclass", "orderchannel", "channelclass", "prostrategy", "promotetype",
            "orderchannel", "salechannel"
    };

    /**
     * 所有促销策略字段
     */
    protected static final String[] strategyControlFieds = new String[]{
            "thisgiftqty", "iscycleaccount", "typeingroup", "thatgiftqty",
            "thatgiftexcprice", "isthatcycleaccount", "typebetgroup", "discounttate",
            "totaldiscount", "fixeddisctamount", "isfixeddisctcycle", "pricedisctamt",
            "isperpricecycle", "prounitprice", "ispropricecycle"
    };

    /**
     * 促销类型变化时重新显示的规则字段
     */
    protected static final String[] changePromotionFields = new String[]{
            "buyqty",            // 购买数量
            "buyamount",        // 购买金额
            "buymutiple",        // 购买份数
            "minlimitqty",        // 最小起买数量
            "minlimitamount",    // 最小起买金额
            "minbuypiece",        // 最小起买份数
            "ladderminbase",    // 阶梯最小份数
            "laddermaxbase",    // 阶梯最大份数
            "ladderminqty",        // 阶梯最小数量
            "laddermaxqty",        // 阶梯最大数量
            "ladderminamount",    // 阶梯最小金额
            "laddermaxamount",    // 阶梯最大金额
            "ladderno",            // 阶梯号
            "unit",                // 单位
            "auxpty",            // 辅助属性
            "procondition",        // 促销条件
            "prostarttime",        // 开始时间
            "proendtime",        // 结束时间
            "remark"            // 备注信息
    };

    /**
     * 分录增/删等操作按钮，按是否选择促销类型控制可用状态
     */
    protected static final String[] entryops = new String[]{"addproductrow", "addgiftrow", "addladderrow",
            "deletepromoterule", "addorderobject", "deleteorderobject", "addsaleobject", "deletesaleobject",
            "addexcitem", "deleteexcitem"};

    /**
     * 促销规则分录：赠品行不可编辑的字段集合
     */
    protected static final String[] giftUnableFields = new String[]{
            "minbuypiece", "minlimitamount", "minlimitqty", "buyamount", "buymutiple", "buyqty",
            "laddermaxamount", "laddermaxbase", "laddermaxqty", "ladderminamount", "ladderminbase",
            "ladderminqty", "prostrategy", "thisgiftqty", "iscycleaccount", "discounttate", "totaldiscount",
            "fixeddisctamount", "isfixeddisctcycle", "pricedisctamt", "isperpricecycle", "prounitprice", "ispropricecycle"
    };

    /**
     * 促销规则分录：主产品行不可编辑的字段集合
     */
    protected static final String[] mainUnenableFields = new String[]{
            "typeingroup", "thatgiftqty", "thatgiftexcprice"
    };


    /**
     * Ladder-type values compared against the promotion type's laddertype. Only the no-ladder
     * value changes behaviour below: without ladders, rule rows are grouped by promotion group
     * number alone, and with any other value they are grouped by group number plus ladder number.
     */
    private final static String TOPLADDER =
            PromoteLadderType.TOPLADDER.getValue();
    //简单阶梯
    private final static String SIMPLELADDER =
            PromoteLadderType.LADDER.getValue();
    //无阶梯
    private final static String NOLADDER =
            PromoteLadderType.NOLADDER.getValue();

    //行类型-主产品行
    private final static String MAIN_ROW =
            PromotionRowTypeEnum.mainRow.getValue();
    //行类型-赠品行
    private final static String GIFT_ROW =
            PromotionRowTypeEnum.giftRow.getValue();

    //促销链路
    private final static String CHANNELTOCHANNEL =
            PromoteLinkEnum.CHANNELTOCHANNEL.getValue();
    /**
     * Promotion link values; filterOrderChannel compares the type's promlink with the
     * channel-to-channel value to choose whether channel authorizations are looked up by sale
     * channel or by sale organization.
     */
    private final static String SCM = PromoteLinkEnum.SCM.getValue();
    /**
     * Declared alongside the other link values; the switches on promlink further down use the
     * literal codes "A", "B" and "C" instead of these constants.
     */
    private final static String CHANNELTOSCM =
            PromoteLinkEnum.CHANNELTOSCM.getValue();

    //促销策略
    private final static String BPZS_STRATEGY = "CXCL0001";
    //赠单品或品项
    private final static String ZDPZS_STRATEGY = "CXCL0002";
    //折扣率
    private final static String ZKL_STRATEGY = "CXCL0003";
    /**
     * Strategy number whose presence on a row unlocks fixeddisctamount and isfixeddisctcycle;
     * without it both are locked, and promoteStrategyControl also clears them.
     */
    private final static String ZDZKE_STRATEGY = "CXCL0004";
    //单件折扣额
    private final static String DJZKE_STRATEGY = "CXCL0005";
    //整单折扣率
    private final static String ZDZKL_STRATEGY = "CXCL0006";
    /**
     * Strategy number whose presence unlocks prounitprice and ispropricecycle.
     */
    private final static String CXDJ_STRATEGY = "CXCL0007";

    //促销对象
    //单品（品项）
    private final static String DP_OBJECT = "CXDX0001";
    //指定产品组合
    private final static String ZDCPZH_OBJECT = "CXDX0002";
    //任一产品组合
    private final static String RYCPZH_OBJECT = "CXDX0003";
    //整单
    private final static String ZD_OBJECT = "CXDX0004";

    /**
     * Runs while the form sets up its controls, so every listener the later handlers rely on must
     * be added here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the "advcontoolbarap" toolbar; click() below handles only the ladder-row
        // button, so toolbar items are served by the base class.
        addItemClickListeners(new String[]{"advcontoolbarap"});
        // Without this click listener the add-ladder-row button would never reach click() and
        // addLadderRows would not run.
        this.addClickListeners("addladderrow");
        // Each key in f7FieldKeys must name a basedata edit control, since addF7Listeners casts
        // the control to BasedataEdit to attach the listener.
        addF7Listeners(f7FieldKeys);
    }

    @Override
    public void click(EventObject evt) {
        // The base class handles its own clicks first; only the ladder-row button gets extra
        // handling here.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Any other control key falls through the switch and does nothing.
        switch (key) {
            case "addladderrow":
                addLadderRows();
                break;
        }
    }

    /**
     * 按勾选的主产品行复制新增阶梯行
     */
    private void addLadderRows() {
        // Copies each selected row into a new row that starts the next ladder step: the new row
        // takes the source's item, strategies and buy conditions, gets the next ladder number, and
        // its minimum bounds start at the source's maximums.
        EntryGrid grid = this.getControl("entryentity");
        int[] rows = grid.getSelectRows();
        // With no selected rows nothing is copied; the user is asked to tick the main rows to
        // duplicate.
        if (rows.length == 0) {
            getView().showTipNotification("请勾选要复制的主产品行。");
            return;
        }
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        // Holds the ladder number of the first selected row that has one; rows without a ladder
        // number are skipped by this check.
        String ladderNum = null;
        for (int i : rows) {
            DynamicObject ladder = entrys.get(i).getDynamicObject("ladderno");
            if (null != ladder) {
                if (ladderNum == null) {
                    ladderNum = ladder.getString("number");
                } else if (!ladderNum.equalsIgnoreCase(ladder.getString("number"))) {
                    getView().showTipNotification("请勾选同一阶梯的对象行。");
                    return;

                }
            }
        }
        // Gift rows are rejected in a second pass; both checks finish before the first new row is
        // added, so a rejected selection leaves the entry unchanged.
        for (int i : rows) {
            //行类型不能为赠品行
            DynamicObject obj = entrys.get(i);
            if (null != obj && null != obj.get("rowtype") && obj.get("rowtype").equals(GIFT_ROW)) {
                getView().showTipNotification("勾选赠品行不允许新增阶梯行，请勾选主产品行。");
                return;
            }
        }
        // The header's promotion object is read once here and decides below whether the copied
        // gift-group number is replaced by the default and locked.
        DynamicObject promobject = ((DynamicObject) this.getModel().getValue("promotetype")).getDynamicObject("promobject");
        for (int seq : rows) {
            // createNewEntryRow appends the row, so the selected indexes in rows still address the
            // original source rows while copies are added at the end.
            int newRow = createNewEntryRow("entryentity");

            setValue("itemclass", entrys.get(seq).get("itemclass"), newRow);
            setValue("item", entrys.get(seq).get("item"), newRow);
            setValue("materialgroup", entrys.get(seq).get("materialgroup"), newRow);
            setValue("material", entrys.get(seq).get("material"), newRow);
            setValue("unit", entrys.get(seq).get("unit"), newRow);
            setValue("auxpty", entrys.get(seq).get("auxpty"), newRow);
            // The row type is copied with the extra FALSE argument, as are most of the copied
            // fields below.
            setValue("rowtype", entrys.get(seq).get("rowtype"), newRow, Boolean.FALSE);

            //阶梯号：最大值＋1；
            DynamicObject ladderno = (DynamicObject) this.getModel().getValue("ladderno", seq);
            if (null != ladderno) {
                String number = ladderno.getString("number");
                // The number must be "S" followed by digits, e.g. "S2" gives substring "2", plus
                // one is 3, and the lookup is for "S3"; any other form makes parseInt throw.
                int newladdernum = Integer.parseInt(number.substring(1)) + 1;
                String num = "S" + String.valueOf(newladdernum);
                QFilter fliter = new QFilter("number", QCP.equals, num).and(new QFilter("group", QCP.equals, 1102835385735729152L));
                // The next ladder number is only looked up in the fixed assistant-data group,
                // never created; if "S3" does not exist the new row keeps an empty ladder number.
                DynamicObject newladder = BusinessDataServiceHelper.loadSingle(ASSISTANTDATA, "id", fliter.toArray());
                if (null != newladder) {
                    setValue("ladderno", DynamicObjectUtils.getPkValue(newladder), newRow, Boolean.FALSE);
                }
            }

            setValue("prostarttime", entrys.get(seq).get("prostarttime"), newRow, Boolean.FALSE);
            setValue("proendtime", entrys.get(seq).get("proendtime"), newRow, Boolean.FALSE);
            setValue("remark", entrys.get(seq).get("remark"), newRow, Boolean.FALSE);
            setValue("procondition", entrys.get(seq).get("procondition"), newRow, Boolean.FALSE);
            setValue("prioritydetail", entrys.get(seq).get("prioritydetail"), newRow, Boolean.FALSE);

            // Each element of the multi-select strategy collection wraps the chosen strategy at
            // property index 1, so the ids are taken from getDynamicObject(1) and set as an id
            // array.
            DynamicObjectCollection strategies = entrys.get(seq).getDynamicObjectCollection("prostrategy");
            ArrayList<Object> idList = new ArrayList<>(strategies.size());
            for (DynamicObject obj : strategies) {
                idList.add(DynamicObjectUtils.getPkValue(obj.getDynamicObject(1)));
            }
            setValue("prostrategy", idList.toArray(), newRow, Boolean.FALSE);
            // Locks and clears the strategy columns of the new row that its copied strategies do
            // not use.
            this.promoteStrategyControl(newRow);
            // A source with exactly one strategy leaves nothing to choose, so the strategy column
            // of the copy is locked.
            if (strategies.size() == 1) {
                getView().setEnable(Boolean.FALSE, newRow, new String[]{"prostrategy"});
            }
            // The new step starts where the source step ends: for a source ladder of 10 to 20
            // units the copy gets a minimum of 20 units, and its maximum is reset to 0 further
            // down.
            setValue("ladderminbase", entrys.get(seq).get("laddermaxbase"), newRow, Boolean.FALSE);
            setValue("ladderminqty", entrys.get(seq).get("laddermaxqty"), newRow, Boolean.FALSE);
            setValue("ladderminamount", entrys.get(seq).get("laddermaxamount"), newRow, Boolean.FALSE);
            setValue("buyqty", entrys.get(seq).get("buyqty"), newRow, Boolean.FALSE);
            setValue("buyamount", entrys.get(seq).get("buyamount"), newRow, Boolean.FALSE);
            setValue("pggroupno", entrys.get(seq).get("pggroupno"), newRow, Boolean.FALSE);
            setValue("promotiongroupno", entrys.get(seq).get("promotiongroupno"), newRow, Boolean.FALSE);

            // For a whole-order promotion object the copied row may not name a product, so its
            // item, class, material, group, aux property and unit are locked.
            DynamicObject promotetype = (DynamicObject) this.getModel().getValue("promotetype");
            if (promotetype != null && ZD_OBJECT.equalsIgnoreCase(promotetype.getDynamicObject("promobject").getString("number"))) {
                getView().setEnable(Boolean.FALSE, newRow, new String[]{"item", "itemclass", "material", "materialgroup", "auxpty", "unit"});
            }
            // For any-combination, single-item and whole-order objects the gift-group number is
            // forced to the fixed main-row default id and locked, overwriting the value copied a
            // few lines above.
            if (null != promobject && (promobject.getString("number").equalsIgnoreCase(RYCPZH_OBJECT)
                    || DP_OBJECT.equalsIgnoreCase(promobject.getString("number"))
                    || ZD_OBJECT.equalsIgnoreCase(promobject.getString("number")))) {
                this.getModel().setValue("pggroupno", 1102838007251226624L, newRow);
                getView().setEnable(Boolean.FALSE, newRow, new String[]{"pggroupno"});
            }
            // Maximum bounds are zeroed and all six ladder bounds unlocked, so the user fills in
            // the upper limit of the new step.
            setValue("laddermaxamount", 0, newRow, Boolean.FALSE);
            setValue("laddermaxbase", 0, newRow, Boolean.FALSE);
            setValue("laddermaxqty", 0, newRow, Boolean.FALSE);
            getView().setEnable(Boolean.TRUE, newRow, new String[]{"laddermaxamount", "laddermaxbase", "laddermaxqty",
                    "ladderminamount", "ladderminbase", "ladderminqty"});
        }
    }

    /**
     * Runs after an operation has completed, so the rows added by the entry operations already
     * exist when the handlers below read the entries.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opkey = afterDoOperationEventArgs.getOperateKey();
        switch (opkey) {
            // The two rule-row operations add a main row or a gift row; both are configured by
            // addnewprorule with the matching row type.
            case "newentrydx":
                addnewprorule(MAIN_ROW);
                break;
            case "newentryzp":
                addnewprorule(GIFT_ROW);
                break;
            // A new sale-scope row gets its sale organization cleared.
            case "newentry":
                addNewXSZT();
                break;
            // After deleting an entry row the order scope is emptied, because order objects depend
            // on the sale organization and channel.
            case "deleteentry":
                changeSaleorgOrSalechannel();
                break;
        }
    }

    private void addNewXSZT() {
        // The new sale-scope row is the last one, at size minus one; this assumes the operation
        // has just appended it, as an empty entry would give index -1.
        DynamicObjectCollection objc = this.getModel().getEntryEntity("salescopeentry");
        int row = objc.size();
        this.setValue("saleorg", null, row - 1, Boolean.FALSE);
    }

    private void addnewprorule(String rowtype) {

        // Configures the rule row that the operation has just appended; the row count taken here
        // decides between first-row defaults (count 1) and inheriting from the previous row (count
        // above 1).
        DynamicObjectCollection objc = this.getModel().getEntryEntity("entryentity");
        int row = objc.size();

        if (rowtype == null) {
            return;
        }

        // The new row is the last one, at index row - 1.
        int seq = row - 1;

        //策略字段先锁定
        getView().setEnable(false, seq, strategyControlFieds);

        // The row type is stamped and then locked, so a row stays a main row or a gift row for
        // life.
        this.setValue("rowtype", rowtype, seq, Boolean.FALSE);
        getView().setEnable(false, seq, new String[]{"rowtype"});

        //根据单据头促销类型带入
        DynamicObject promotetype = (DynamicObject) this.getModel().getValue("promotetype");
        Object laddertype = null;
        if (null != promotetype) {
            // The ladder type is kept for the first-row ladder default below; it stays null when
            // no promotion type is chosen.
            laddertype = promotetype.get("laddertype");
            this.getModel().setValue("procondition", promotetype.get("promrequire"), seq);
            DynamicObjectCollection pros = promotetype.getDynamicObjectCollection("promstrategy");
            // When the type offers exactly one strategy it is assigned and locked; with several
            // the user picks.
            if (null != pros && pros.size() == 1) {
                this.setValue("prostrategy", pros, seq);
                getView().setEnable(false, seq, new String[]{"prostrategy"});
            }

            //赠品行的促销策略默认取固定策略
            if (rowtype.equals(GIFT_ROW)) {
                DynamicObject strategy = BusinessDataServiceHelper.loadSingle(1082562329498918912L, OCDPM_PROMOTIONSTRATEGY);
                if (null != strategy) {
                    DynamicObjectCollection dc = new DynamicObjectCollection();
                    dc.add(strategy);
                    this.setValue("prostrategy", dc, seq);
                    getView().setEnable(false, seq, new String[]{"prostrategy"});
                }
                this.setValue("procondition", null, seq);

                //赠品行，购买条件不可编辑：
                getView().setEnable(false, seq, new String[]{"buyqty", "buyamount",
                        "buymutiple", "minlimitqty", "minlimitamount", "minbuypiece",
                        "ladderminbase", "laddermaxbase", "ladderminqty", "laddermaxqty",
                        "ladderminamount", "laddermaxamount"});

                // The gift-side fields are the ones a gift row is meant to fill, so they are
                // unlocked after the blanket lock at the start.
                getView().setEnable(Boolean.TRUE, seq, new String[]{"typeingroup",
                        "thatgiftqty", "thatgiftexcprice", "isthatcycleaccount", "typebetgroup"});
            }

            //促销对象为单品或整单时，主产品行清空赠品组号并锁定
            DynamicObject promobject = promotetype.getDynamicObject("promobject");

            // For single-item and whole-order objects a main row's gift-group number is cleared
            // and locked; on the first row, the default set further down is applied after this and
            // overwrites it.
            if (promobject != null && MAIN_ROW.equalsIgnoreCase(rowtype) && (promobject.getString("number").equalsIgnoreCase(DP_OBJECT)
                    || promobject.getString("number").equalsIgnoreCase(ZD_OBJECT))) {

                this.getModel().setValue("pggroupno", null, seq);
                getView().setEnable(Boolean.FALSE, seq, new String[]{"pggroupno"});
            }

            //促销对象为任一产品组合时，主产品行赠品组号取默认值并锁定
            if (promobject != null && MAIN_ROW.equalsIgnoreCase(rowtype) && promobject.getString("number").equalsIgnoreCase(RYCPZH_OBJECT)) {
                this.getModel().setValue("pggroupno", 1102838007251226624L, seq);
                getView().setEnable(Boolean.FALSE, seq, new String[]{"pggroupno"});
            }

            //整单主产品行不可填写商品分组、单品、属性和单位
            if (MAIN_ROW.equalsIgnoreCase(rowtype) && promotetype.getDynamicObject("promobject").getString("number").equalsIgnoreCase(ZD_OBJECT)) {
                getView().setEnable(Boolean.FALSE, seq, new String[]{"item", "itemclass", "material", "materialgroup", "auxpty", "unit"});
            }
        }

        // The first rule row gets defaults: promotion group "01", ladder "S1" unless the type has
        // no ladders, a gift-group number chosen by row type, and a default priority.
        if (row == 1) {
            //促销分组号默认01
            QFilter fliter1 = new QFilter("number", QCP.equals, "01").and(new QFilter("group", QCP.equals, 1102834530668138496L));
            // Group "01" is looked up, not created; if it is missing the row keeps no group
            // number.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(ASSISTANTDATA, "id,number", fliter1.toArray());
            if (null != obj) {
                this.getModel().setValue("promotiongroupno", obj.get("id"), seq);
            }


            //阶梯号默认S1（阶梯类型C除外）
            if (null != laddertype) {
                QFilter fliter2 = new QFilter("number", QCP.equals, "S1").and(new QFilter("group", QCP.equals, 1102835385735729152L));
                DynamicObject ladderno = BusinessDataServiceHelper.loadSingle(ASSISTANTDATA, "id,number", fliter2.toArray());
                // With a no-ladder type, or with no type at all, the first row gets no ladder
                // number.
                if (null != ladderno && (!laddertype.equals(NOLADDER))) {

                    this.getModel().setValue("ladderno", ladderno.get("id"), seq);
                }
            }

            //赠品组号按行类型取默认值
            if (null != rowtype && MAIN_ROW.equalsIgnoreCase(rowtype)) {
                this.setValue("pggroupno", 1102838007251226624L, seq);
            } else if (null != rowtype && rowtype.equals(GIFT_ROW)) {
                this.setValue("pggroupno", 1102838563977973760L, seq);
            }

            //默认优先级
            this.setValue("prioritydetail", 1124411620756570112L, seq);
        } else if (row > 1) {
            DynamicObjectCollection rules = getModel().getEntryEntity("entryentity");
            DynamicObject lastRow = rules.get(seq - 1);
            String lastrowtype = (String) this.getValue("rowtype", seq - 1);
            if (null != rowtype && null != lastrowtype) {
                // Same row type as the previous row copies its gift-group number; switching from
                // gift to main, or main to gift, resets it to the default for the new type.
                if (rowtype.equals(lastrowtype)) {
                    this.getModel().setValue("pggroupno", this.getModel().getValue("pggroupno", seq - 1), seq);
                } else {
                    if (MAIN_ROW.equalsIgnoreCase(rowtype) && GIFT_ROW.equalsIgnoreCase(lastrowtype)) {
                        this.getModel().setValue("pggroupno", 1102838007251226624L, seq);

                    } else if (GIFT_ROW.equalsIgnoreCase(rowtype) && MAIN_ROW.equalsIgnoreCase(lastrowtype)) {
                        this.getModel().setValue("pggroupno", 1102838563977973760L, seq);
                    }
                }
            }

            // The previous row's group and ladder numbers are copied so the new row joins the same
            // group, together with its remark, gift cycle flags, priority and time range.
            DynamicObject promoteNo = lastRow.getDynamicObject("promotiongroupno");
            DynamicObject ladderNo = lastRow.getDynamicObject("ladderno");
            Object prostarttime = lastRow.get("prostarttime");
            Object proendtime = lastRow.get("proendtime");
            Object remark = lastRow.get("remark");
            Object isthatcycleaccount = lastRow.get("isthatcycleaccount");
            Object typebetgroup = lastRow.get("typebetgroup");
            Object prioritydetail = lastRow.get("prioritydetail");
            this.setValue("ladderno", ladderNo, seq, Boolean.FALSE);
            this.setValue("promotiongroupno", promoteNo, seq, Boolean.FALSE);
            this.setValue("remark", remark, seq, Boolean.FALSE);
            this.setValue("isthatcycleaccount", isthatcycleaccount, seq, Boolean.FALSE);
            this.setValue("typebetgroup", typebetgroup, seq, Boolean.FALSE);
            this.setValue("prioritydetail", prioritydetail, seq, Boolean.FALSE);

            this.setValue("prostarttime", prostarttime, seq, Boolean.FALSE);
            this.setValue("proendtime", proendtime, seq, Boolean.FALSE);
            this.setValue("remark", remark, seq, Boolean.FALSE);

            // Candidate main rows sharing the copied group and ladder number; the new row already
            // carries these numbers, so the loop below skips it by position.
            List<DynamicObject> mainList = rules.stream()
                    .filter(a -> a.getString("rowtype").equalsIgnoreCase(MAIN_ROW)
                            && DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno")) == DynamicObjectUtils.getPkValue(promoteNo)
                            && DynamicObjectUtils.getPkValue(a.getDynamicObject("ladderno")) == DynamicObjectUtils.getPkValue(ladderNo)).collect(Collectors.toList());

            DynamicObject mainRow = null;
            // Row seq is 1-based, so seq - 1 is its index; the first sibling at another index
            // becomes the template.
            for (DynamicObject obj : mainList) {
                if (seq != obj.getInt("seq") - 1) {
                    mainRow = obj;
                    break;
                }
            }

            // A new main row copies the cycle flags, discounts, buy conditions, ladder bounds,
            // minimum limits and strategies of an existing main row in its group and ladder, so
            // the group stays uniform.
            if (MAIN_ROW.equalsIgnoreCase(rowtype) && mainRow != null) {

                this.setValue("iscycleaccount", mainRow.get("iscycleaccount"), seq, Boolean.FALSE);
                this.setValue("discounttate", mainRow.get("discounttate"), seq, Boolean.FALSE);
                this.setValue("totaldiscount", mainRow.get("totaldiscount"), seq, Boolean.FALSE);
                this.setValue("isfixeddisctcycle", mainRow.get("isfixeddisctcycle"), seq, Boolean.FALSE);
                this.setValue("isperpricecycle", mainRow.get("isperpricecycle"), seq, Boolean.FALSE);
                this.setValue("ispropricecycle", mainRow.get("ispropricecycle"), seq, Boolean.FALSE);

                this.setValue("buyqty", mainRow.get("buyqty"), seq, Boolean.FALSE);
                this.setValue("buyamount", mainRow.get("buyamount"), seq, Boolean.FALSE);
                this.setValue("buymutiple", mainRow.get("buymutiple"), seq, Boolean.FALSE);
                this.setValue("laddermaxamount", mainRow.get("laddermaxamount"), seq, Boolean.FALSE);
                this.setValue("ladderminamount", mainRow.get("ladderminamount"), seq, Boolean.FALSE);
                this.setValue("laddermaxqty", mainRow.get("laddermaxqty"), seq, Boolean.FALSE);
                this.setValue("ladderminqty", mainRow.get("ladderminqty"), seq, Boolean.FALSE);
                this.setValue("laddermaxbase", mainRow.get("laddermaxbase"), seq, Boolean.FALSE);
                this.setValue("ladderminbase", mainRow.get("ladderminbase"), seq, Boolean.FALSE);
                this.setValue("minbuypiece", mainRow.get("minbuypiece"), seq, Boolean.FALSE);
                this.setValue("minlimitamount", mainRow.get("minlimitamount"), seq, Boolean.FALSE);
                this.setValue("minlimitqty", mainRow.get("minlimitqty"), seq, Boolean.FALSE);
                DynamicObjectCollection strategies = mainRow.getDynamicObjectCollection("prostrategy");
                ArrayList<Object> idList = new ArrayList<>(strategies.size());
                for (DynamicObject obj : strategies) {
                    idList.add(DynamicObjectUtils.getPkValue(obj.getDynamicObject(1)));
                }
                this.setValue("prostrategy", idList.toArray(), seq, Boolean.FALSE);
                // After copying the strategies, the strategy columns not used by them are locked
                // and cleared on the new row.
                this.promoteStrategyControl(seq);
            }


            // The same search over gift rows supplies a template for a new gift row.
            List<DynamicObject> giftList = rules.stream()
                    .filter(a -> a.getString("rowtype").equalsIgnoreCase(GIFT_ROW)
                            && DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno")) == DynamicObjectUtils.getPkValue(promoteNo)
                            && DynamicObjectUtils.getPkValue(a.getDynamicObject("ladderno")) == DynamicObjectUtils.getPkValue(ladderNo)).collect(Collectors.toList());
            DynamicObject giftRow = null;
            for (DynamicObject obj : giftList) {
                if (seq != obj.getInt("seq") - 1) {
                    giftRow = obj;
                    break;
                }
            }

            if (rowtype.equalsIgnoreCase(GIFT_ROW) && giftRow != null) {
                this.setValue("typeingroup", giftRow.get("typeingroup"), seq, Boolean.FALSE);
                this.setValue("isthatcycleaccount", giftRow.get("isthatcycleaccount"), seq, Boolean.FALSE);
                this.setValue("typebetgroup", giftRow.get("typebetgroup"), seq, Boolean.FALSE);
                // The gift quantity is copied only when the template's typeingroup is the one
                // fixed id compared here; other in-group types leave it empty.
                if (1102930620486668288L == DynamicObjectUtils.getPkValue(giftRow.getDynamicObject("typeingroup"))) {
                    this.setValue("thatgiftqty", giftRow.get("thatgiftqty"), seq, Boolean.FALSE);
                }
            }
        }

        //赠品行锁定分组、时间和备注字段
        if (null != rowtype && rowtype.equalsIgnoreCase(GIFT_ROW)) {
            getView().setEnable(false, seq, new String[]{"itemclass", "materialgroup"});
            getView().setEnable(false, seq, new String[]{"remark", "prostarttime", "proendtime"});
        }
        if (null != rowtype && rowtype.equalsIgnoreCase(MAIN_ROW) && null != promotetype) {
            DynamicObject promobject = promotetype.getDynamicObject("promobject");
            // For whole-order objects a new main row has all product columns cleared and locked.
            if (null != promobject && promobject.getString("number").equalsIgnoreCase(ZD_OBJECT)) {
                this.getModel().setValue("material", null, seq);
                this.getModel().setValue("item", null, seq);
                this.getModel().setValue("itemclass", null, seq);
                this.getModel().setValue("materialgroup", null, seq);
                this.getModel().setValue("unit", null, seq);
                this.getModel().setValue("auxpty", null, seq);
                getView().setEnable(false, seq, new String[]{"material", "item", "itemclass", "materialgroup", "unit", "auxpty"});
            }
        }
    }

    /**
     * Central change handler; dispatches on the changed property name to per-field handlers.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the inherited flag is false, this one event is skipped and the flag is reset, so
        // the next change is handled again.
        if (!this.triggerChangeEvent) {
            this.triggerChangeEvent = true;
            return;
        }
        String cname = e.getProperty().getName();
        ChangeData[] data = e.getChangeSet();
        // Only the first change is used, so handlers act on a single row; header fields receive an
        // index too but do not use it.
        int index = data[0].getRowIndex();
        switch (cname) {
            case "promotetype":
                this.changedpromotetype();
                break;
            //生效/失效时间校验
            case "effectivedate":
                this.checkBodyTime("effectivedate");
                break;
            case "expirationdate":
                this.checkBodyTime("expirationdate");
                break;
            //促销分组号
            case "promotiongroupno":
                this.Changedpromotiongroupno(index);
                break;
            //阶梯号
            case "ladderno":
                this.changedladderno(index);
                break;
            //促销策略
            case "prostrategy":
                // A strategy change first pushes the new strategy list to the other main rows of
                // its group and ladder, then copies the row's other rule values to its peers.
                this.changedProStrategy(index);
                this.sycPromoteRules(index);
                break;
            case "pggroupno":
                this.changedPggroupno(index);
                break;
            //行类型
            case "rowtype":
                this.changeRowType(index);
                break;
            //商品
            case "item":
                this.changedItem(index);
                break;
            //物料
            case "material":
                this.changedMaterials(index);
                break;
            case "remark":
            case "prioritydetail":
                this.changedRemarkAndPriority(index);
                break;
            case "prostarttime":
                // Both time pairs share one handler; the label chooses which start and end fields
                // are checked and also appears in the messages.
                this.changedProStartTime(index, "促销组");
                break;
            case "proendtime":
                this.changedProEndTime(index, "促销组");
                break;
            case "starttime":
                this.changedProStartTime(index, "销售主体");
                break;
            case "endtime":
                this.changedProEndTime(index, "销售主体");
                break;
            //商品分类
            case "itemclass":
                this.changedItemclass(index);
                break;
            //物料分组
            case "materialgroup":
                this.changedMaterialGroup(index);
                break;
            case "customer":
            case "customerclass":
                // Customer and customer class changes need no handling here.
                break;
            //循环计算与最小起买
            case "iscycleaccount":
            case "isthatcycleaccount":
            case "isfixeddisctcycle":
            case "isperpricecycle":
            case "ispropricecycle":
            case "minlimitqty":
            case "minlimitamount":
            case "minbuypiece":
                // Validation runs first, so the sync that follows reads minimum limits already
                // reset by it; the row's locks are then reapplied by row type and strategy.
                this.checkedCycleCalcu(index);
                sycPromoteRules(index);
                rowGiftDoing(index);
                rowMainDoing(index);
                StrategyControlEnable(index);
                break;
            //购买条件变化
            case "buyqty":
            case "buyamount":
            case "buymutiple":
                this.checkedCycleCalcu(index);
                sycPromoteRules(index);
                rowGiftDoing(index);
                rowMainDoing(index);
                StrategyControlEnable(index);
                break;
            //根据例外商品带出单位
            case "exceptionitem":
                this.changeExcItem(index);
                break;
            //根据例外物料带出单位
            case "exceptionmaterial":
                this.changeExcMaterial(index);
                break;
            case "ladderminbase":
            case "laddermaxbase":
            case "ladderminqty":
            case "laddermaxqty":
            case "ladderminamount":
            case "laddermaxamount":
                // Ladder bounds are validated and copied to main rows with the same group and
                // ladder number, then the row's locks are reapplied.
                this.synSamegroupAndNo(index);
                rowGiftDoing(index);
                rowMainDoing(index);
                StrategyControlEnable(index);
                break;
            //促销策略字段
            case "thisgiftqty":
            case "typeingroup":
            case "thatgiftqty":
            case "thatgiftexcprice":
            case "typebetgroup":
            case "discounttate":
            case "fixeddisctamount":
            case "totaldiscount":
            case "pricedisctamt":
            case "prounitprice":
                // Strategy values are copied to peer rows before the locks are reapplied.
                sycPromoteRules(index);
                rowGiftDoing(index);
                rowMainDoing(index);
                StrategyControlEnable(index);
                break;
            //促销适用范围-主体变化
            case "salechannel":
            case "saleorg":
                // Changing a sale organization or channel empties the order scope, since its
                // choices were filtered by them.
                this.changeSaleorgOrSalechannel();
                break;
            default:
                // Other properties need no handling.
                this.triggerChangeEvent = true;
                return;
        }
    }

    /**
     * 主产品行锁定赠品相关字段
     *
     * @param index 行号下标
     */
    private void rowMainDoing(int index) {
        // The row type must be present, as isEmpty is called on it; the locks apply to every row
        // that is neither empty nor a gift row.
        String rowtype = (String) this.getModel().getValue("rowtype", index);
        if (rowtype.isEmpty() || rowtype.equalsIgnoreCase(GIFT_ROW)) {
            return;
        } else {
            // Main rows cannot edit the gift-side fields in mainUnenableFields.
            getView().setEnable(false, index, mainUnenableFields);
        }
    }

    /**
     * 赠品行锁定购买条件和策略相关字段
     *
     * @param index 行号下标
     */
    private void rowGiftDoing(int index) {
        String rowtype = (String) this.getModel().getValue("rowtype", index);
        // Only gift rows are affected; empty and main rows are left as they are.
        if (rowtype.isEmpty() || rowtype.equalsIgnoreCase(MAIN_ROW)) {
            return;
        } else {
            // Gift rows cannot edit buy conditions, ladder bounds or the main-side strategy fields
            // in giftUnableFields.
            getView().setEnable(false, index, giftUnableFields);
        }
    }

    private void changeSaleorgOrSalechannel() {
        DynamicObjectCollection orders = getModel().getEntryEntity("orderscopeentry");
        // Nothing happens when the order scope is already empty, so no tip is shown in that case.
        if (orders.size() > 0) {
            this.getView().showTipNotification("销售渠道/销售组织发生改变,已清空当前订货对象，请重新选择订货对象。");
            // The rows are removed from the data entity's collection itself, and the grid is
            // refreshed afterwards so it shows the emptied entry.
            this.getModel().getDataEntity(true).getDynamicObjectCollection("orderscopeentry").clear();
            this.getView().updateView("orderscopeentry");

        }


    }

    /**
     * 阶梯号发生变化：清空促销策略内容，清空阶梯内容值
     *
     * @param index 行号下标
     */
    private void changedladderno(int index) {
        // A new ladder number makes the row's conditions and strategy values meaningless, so they
        // are cleared; nothing is cleared while the group or ladder number is empty.
        DynamicObject promotionNo = (DynamicObject) this.getModel().getValue("promotiongroupno", index);
        DynamicObject ladderNo = (DynamicObject) this.getModel().getValue("ladderno", index);
        if (promotionNo == null || ladderNo == null) {
            return;
        }
        this.setValue("buyqty", null, index);
        this.setValue("buyamount", null, index);
        this.setValue("buymutiple", null, index);
        this.setValue("ladderminqty", null, index);
        this.setValue("laddermaxqty", null, index);
        this.setValue("ladderminbase", null, index);
        this.setValue("laddermaxbase", null, index);
        this.setValue("ladderminamount", null, index);
        this.setValue("laddermaxamount", null, index);

        String rowType = (String) this.getModel().getValue("rowtype", index);
        // The strategy is cleared only on main rows of a type that offers more than one strategy;
        // a single strategy stays, as it is locked to that value.
        DynamicObjectCollection dc = ((DynamicObject) this.getModel().getValue("promotetype")).getDynamicObjectCollection("promstrategy");
        if (dc.size() > 1 && MAIN_ROW.equalsIgnoreCase(rowType)) {
            this.setValue("prostrategy", null, index);
        }

        // All strategy values are cleared; the cycle flags are left as they are.
        this.setValue("thisgiftqty", null, index);
        this.setValue("typeingroup", null, index);
        this.setValue("thatgiftqty", null, index);
        this.setValue("thatgiftexcprice", null, index);
        this.setValue("typebetgroup", null, index);
        this.setValue("discounttate", null, index);
        this.setValue("totaldiscount", null, index);
        this.setValue("fixeddisctamount", null, index);
        this.setValue("pricedisctamt", null, index);
        this.setValue("prounitprice", null, index);

    }

    /**
     * 促销分组号变化，清空优先级，清空购买条件，清空促销策略，清空时间和备注信息
     *
     * @param index 行号下标
     */
    private void Changedpromotiongroupno(int index) {
        // Moving a row to another promotion group resets everything that is synchronized inside a
        // group, so the row does not keep values of its old group; clearing the group number
        // itself changes nothing.
        DynamicObject promotionNo = (DynamicObject) this.getModel().getValue("promotiongroupno", index);
        if (promotionNo == null) {
            return;
        }

        this.setValue("prioritydetail", null, index);

        this.setValue("buyqty", null, index);
        this.setValue("buyamount", null, index);
        this.setValue("buymutiple", null, index);
        this.setValue("minlimitqty", null, index);
        this.setValue("minlimitamount", null, index);
        this.setValue("minbuypiece", null, index);
        this.setValue("ladderminqty", null, index);
        this.setValue("laddermaxqty", null, index);
        this.setValue("ladderminbase", null, index);
        this.setValue("laddermaxbase", null, index);
        this.setValue("ladderminamount", null, index);
        this.setValue("laddermaxamount", null, index);
        // Same rule as for a ladder change: only main rows of a multi-strategy type lose their
        // strategy.
        String rowType = (String) this.getModel().getValue("rowtype", index);
        DynamicObjectCollection dc = ((DynamicObject) this.getModel().getValue("promotetype")).getDynamicObjectCollection("promstrategy");
        if (dc.size() > 1 && MAIN_ROW.equalsIgnoreCase(rowType)) {
            this.setValue("prostrategy", null, index);
        }
        this.setValue("thisgiftqty", null, index);
        this.setValue("typeingroup", null, index);
        this.setValue("thatgiftqty", null, index);
        this.setValue("thatgiftexcprice", null, index);
        this.setValue("typebetgroup", null, index);
        this.setValue("isthatcycleaccount", null, index);
        this.setValue("discounttate", null, index);
        this.setValue("totaldiscount", null, index);
        this.setValue("fixeddisctamount", null, index);
        this.setValue("isfixeddisctcycle", null, index);
        this.setValue("pricedisctamt", null, index);
        this.setValue("isperpricecycle", null, index);
        this.setValue("prounitprice", null, index);
        this.setValue("ispropricecycle", null, index);

        // Time range and remark are group-wide values, so they are cleared as well.
        this.setValue("prostarttime", null, index);
        this.setValue("proendtime", null, index);
        this.setValue("remark", null, index);
    }

    /**
     * 同步促销行的规则字段
     *
     * @param index 行号下标
     */
    private void sycPromoteRules(int index) {
        // Copies the values of one row to the other rows of its promotion group, or of its group
        // and ladder when the type has ladders; without a group number or row type nothing is
        // copied.
        DynamicObject promotionNo = (DynamicObject) this.getModel().getValue("promotiongroupno", index);
        String rowtype = (String) this.getModel().getValue("rowtype", index);
        if (promotionNo == null || rowtype == null) {
            return;
        }
        DynamicObject promoteType = (DynamicObject) this.getModel().getValue("promotetype");
        if (promoteType == null) {
            return;
        }
        String promoteLink = promoteType.getString("promlink");
        String ladderType = promoteType.getString("laddertype");
        DynamicObject promoteObject = promoteType.getDynamicObject("promobject");
        DynamicObjectCollection promoteStrategies = promoteType.getDynamicObjectCollection("promstrategy");

        // Any missing link, ladder type, object or strategy list on the promotion type stops the
        // sync.
        if (promoteLink == null || ladderType == null || promoteObject == null || promoteStrategies == null) {
            return;
        }
        DynamicObjectCollection rules = this.getModel().getEntryEntity("entryentity");

        // All values are read from the source row before any peer row is written.
        DynamicObject pggroupno = (DynamicObject) this.getModel().getValue("pggroupno", index);
        Object priority = this.getModel().getValue("prioritydetail", index);
        Object buyqty = this.getModel().getValue("buyqty", index);
        Object buyamount = this.getModel().getValue("buyamount", index);
        Object buymutiple = this.getModel().getValue("buymutiple", index);
        Object minbuypiece = this.getModel().getValue("minbuypiece", index);
        Object minlimitamount = this.getModel().getValue("minlimitamount", index);
        Object minlimitqty = this.getModel().getValue("minlimitqty", index);
        Object iscycleaccount = this.getModel().getValue("iscycleaccount", index);
        DynamicObject typeingroup = (DynamicObject) this.getModel().getValue("typeingroup", index);
        Object thatgiftqty = this.getModel().getValue("thatgiftqty", index);
        Object isthatcycleaccount = this.getModel().getValue("isthatcycleaccount", index);
        Object typebetgroup = this.getModel().getValue("typebetgroup", index);
        Object discounttate = this.getModel().getValue("discounttate", index);
        Object totaldiscount = this.getModel().getValue("totaldiscount", index);
        Object fixeddisctamount = this.getModel().getValue("fixeddisctamount", index);
        Object isfixeddisctcycle = this.getModel().getValue("isfixeddisctcycle", index);
        Object isperpricecycle = this.getModel().getValue("isperpricecycle", index);
        Object ispropricecycle = this.getModel().getValue("ispropricecycle", index);


        //无阶梯情况：
        if (ladderType.equalsIgnoreCase(NOLADDER)) {
            List<DynamicObject> mainList = rules.stream()
                    .filter(a -> a.get("rowtype") != null && a.getString("rowtype").equalsIgnoreCase(MAIN_ROW)
                            && DynamicObjectUtils.getPkValue(promotionNo) == DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno"))).collect(Collectors.toList());

            List<DynamicObject> giftList = rules.stream()
                    .filter(a -> a.get("rowtype") != null && a.getString("rowtype").equalsIgnoreCase(GIFT_ROW)
                            && DynamicObjectUtils.getPkValue(promotionNo) == DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno"))).collect(Collectors.toList());

            // Buy quantity, buy amount and fixed discount amount are copied only to main rows with
            // the same gift-group number; the multiple, minimum limits, cycle flags and discount
            // rates go to every other main row of the group.
            if (rowtype.equalsIgnoreCase(MAIN_ROW)) {
                for (DynamicObject obj : mainList) {
                    int seq = obj.getInt("seq") - 1;
                    if (seq == index) {
                        continue;
                    }
                    if (DynamicObjectUtils.getPkValue(pggroupno) == DynamicObjectUtils.getPkValue(obj.getDynamicObject("pggroupno"))) {
                        this.setValue("buyqty", buyqty, seq);
                        this.setValue("buyamount", buyamount, seq);
                        this.setValue("fixeddisctamount", fixeddisctamount, seq);

                    }

                    this.setValue("buymutiple", buymutiple, seq);
                    this.setValue("minbuypiece", minbuypiece, seq);
                    this.setValue("minlimitamount", minlimitamount, seq);
                    this.setValue("minlimitqty", minlimitqty, seq);
                    this.setValue("iscycleaccount", iscycleaccount, seq);

                    this.setValue("discounttate", discounttate, seq);
                    this.setValue("totaldiscount", totaldiscount, seq);

                    this.setValue("isfixeddisctcycle", isfixeddisctcycle, seq);

                    this.setValue("isperpricecycle", isperpricecycle, seq);
                    this.setValue("ispropricecycle", ispropricecycle, seq);
                }
            }
            // On gift rows only the in-group type is shared, and only with gift rows of the same
            // gift-group number; the gift quantity follows only for one fixed type id.
            if (rowtype.equalsIgnoreCase(GIFT_ROW)) {
                for (DynamicObject obj : giftList) {
                    int seq = obj.getInt("seq") - 1;
                    if (seq == index) {
                        continue;
                    }
                    if (DynamicObjectUtils.getPkValue(pggroupno) == DynamicObjectUtils.getPkValue(obj.getDynamicObject("pggroupno"))) {
                        this.setValue("typeingroup", typeingroup, seq);
                        if (1102930620486668288L == DynamicObjectUtils.getPkValue(typeingroup)) {
                            this.setValue("thatgiftqty", thatgiftqty, seq);
                        }
                    }

                }
            }

            // The between-group type, the gift cycle flag and the priority are copied to every
            // other row of the group, main or gift.
            List<DynamicObject> sameGroupList = rules.stream()
                    .filter(a -> DynamicObjectUtils.getPkValue(promotionNo) == DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno"))).collect(Collectors.toList());
            for (DynamicObject obj : sameGroupList) {
                int seq = obj.getInt("seq") - 1;
                if (seq == index) {
                    continue;
                }
                this.setValue("isthatcycleaccount", isthatcycleaccount, seq);
                this.setValue("typebetgroup", typebetgroup, seq);
                this.setValue("prioritydetail", priority, seq);

            }
        }

        //有阶梯情况：
        if (!ladderType.equalsIgnoreCase(NOLADDER)) {
            DynamicObject ladderNo = (DynamicObject) this.getModel().getValue("ladderno", index);
            List<DynamicObject> mainList = rules.stream()
                    .filter(a -> a.get("rowtype") != null && a.getString("rowtype").equalsIgnoreCase(MAIN_ROW)
                            && DynamicObjectUtils.getPkValue(promotionNo) == DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno"))
                            && DynamicObjectUtils.getPkValue(ladderNo) == DynamicObjectUtils.getPkValue(a.getDynamicObject("ladderno"))).collect(Collectors.toList());

            List<DynamicObject> giftList = rules.stream()
                    .filter(a -> a.get("rowtype") != null && a.getString("rowtype").equalsIgnoreCase(GIFT_ROW)
                            && DynamicObjectUtils.getPkValue(promotionNo) == DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno"))
                            && DynamicObjectUtils.getPkValue(ladderNo) == DynamicObjectUtils.getPkValue(a.getDynamicObject("ladderno"))).collect(Collectors.toList());

            // Example: two main rows in group 01, ladder S1, with gift-group numbers P1 and P2;
            // changing the buy quantity on the first copies its multiple and discount rates to the
            // second, but not its buy quantity.
            if (rowtype.equalsIgnoreCase(MAIN_ROW)) {
                for (DynamicObject obj : mainList) {
                    int seq = obj.getInt("seq") - 1;
                    if (seq == index) {
                        continue;
                    }
                    if (DynamicObjectUtils.getPkValue(pggroupno) == DynamicObjectUtils.getPkValue(obj.getDynamicObject("pggroupno"))) {
                        this.setValue("buyqty", buyqty, seq);
                        this.setValue("buyamount", buyamount, seq);
                        this.setValue("fixeddisctamount", fixeddisctamount, seq);

                    }

                    this.setValue("buymutiple", buymutiple, seq);

                    this.setValue("discounttate", discounttate, seq);
                    this.setValue("totaldiscount", totaldiscount, seq);

                }
            }
            if (rowtype.equalsIgnoreCase(GIFT_ROW)) {
                for (DynamicObject obj : giftList) {
                    int seq = obj.getInt("seq") - 1;
                    if (seq == index) {
                        continue;
                    }
                    if (DynamicObjectUtils.getPkValue(pggroupno) == DynamicObjectUtils.getPkValue(obj.getDynamicObject("pggroupno"))) {
                        this.setValue("typeingroup", typeingroup, seq);
                        if (1102930620486668288L == DynamicObjectUtils.getPkValue(typeingroup)) {
                            this.setValue("thatgiftqty", thatgiftqty, seq);
                        }
                    }

                }
            }

            // Only the between-group type is shared across all rows of the same group and ladder.
            List<DynamicObject> sameGroupList = rules.stream()
                    .filter(a -> DynamicObjectUtils.getPkValue(promotionNo) == DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno"))
                            && DynamicObjectUtils.getPkValue(ladderNo) == DynamicObjectUtils.getPkValue(a.getDynamicObject("ladderno"))).collect(Collectors.toList());
            for (DynamicObject obj : sameGroupList) {
                int seq = obj.getInt("seq") - 1;
                if (seq == index) {
                    continue;
                }
                this.setValue("typebetgroup", typebetgroup, seq);

            }
        }
    }

    /**
     * 备注和优先级同步到同一促销分组号的其他行
     *
     * @param index 行号下标
     */
    private void changedRemarkAndPriority(int index) {
        // Copies both remark and priority from the changed row, whichever of the two changed; rows
        // without a promotion group number share nothing.
        DynamicObject pgno = (DynamicObject) this.getValue("promotiongroupno", index);
        if (pgno == null) {
            return;
        }
        Object remark = this.getModel().getValue("remark", index);
        Object priority = this.getModel().getValue("prioritydetail", index);
        DynamicObjectCollection rules = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject obj : rules) {
            int seq = obj.getInt("seq") - 1;
            if (seq == index) {
                continue;
            }
            DynamicObject pgno1 = obj.getDynamicObject("promotiongroupno");
            // Rows are matched by group number value, not by id; every other row with the same
            // number receives both values.
            if (null != pgno1 && pgno1.get("number").equals(pgno.get("number"))) {
                this.getModel().setValue("remark", remark, seq);
                this.getModel().setValue("prioritydetail", priority, seq);
            }
        }
    }

    /**
     * 同步相同的组号、相同阶梯号阶梯值
     *
     * @param index 行号下标
     */
    private void synSamegroupAndNo(int index) {
        // The six bounds are read here with no row index and then validated before being copied to
        // the row's peers.
        BigDecimal ladderminbase = (BigDecimal) getModel().getValue("ladderminbase");
        BigDecimal laddermaxbase = (BigDecimal) getModel().getValue("laddermaxbase");
        BigDecimal ladderminqty = (BigDecimal) getModel().getValue("ladderminqty");
        BigDecimal laddermaxqty = (BigDecimal) getModel().getValue("laddermaxqty");
        BigDecimal ladderminamount = (BigDecimal) getModel().getValue("ladderminamount");
        BigDecimal laddermaxamount = (BigDecimal) getModel().getValue("laddermaxamount");
        //阶梯最大值必须大于最小值
        if (laddermaxamount.compareTo(ZERO) > 0
                && ladderminamount.compareTo(ZERO) > 0
                && laddermaxamount.compareTo(ladderminamount) <= 0) {
            getView().showTipNotification(String.format("促销规则第%d行：阶梯最大金额必须大于阶梯最小金额。", index + 1));
            this.setValue("laddermaxamount", null, index);
            // A failed check returns before syncing, so no invalid bound is copied to peer rows.
            return;

        } else if (laddermaxbase.compareTo(ZERO) > 0
                && ladderminbase.compareTo(ZERO) > 0
                && laddermaxbase.compareTo(ladderminbase) <= 0) {
            getView().showTipNotification(String.format("促销规则第%d行：阶梯最大份数必须大于阶梯最小份数。", index + 1));
            this.setValue("laddermaxbase", null, index);
            return;

        } else if (laddermaxqty.compareTo(ZERO) > 0
                && ladderminqty.compareTo(ZERO) > 0
                && laddermaxqty.compareTo(ladderminqty) <= 0) {
            getView().showTipNotification(String.format("促销规则第%d行：阶梯最大数量必须大于阶梯最小数量。", index + 1));
            this.setValue("laddermaxqty", null, index);
            return;
        }

        DynamicObject promotiongroupno = (DynamicObject) getModel().getValue("promotiongroupno", index);
        DynamicObject ladderno = (DynamicObject) getModel().getValue("ladderno", index);
        DynamicObject protype = (DynamicObject) getModel().getValue("promotetype");
        Object rowtype = getModel().getValue("rowtype", index);
        // Only main rows with a type, a group number and a ladder number share ladder bounds; gift
        // rows do not.
        if (null == rowtype || rowtype.equals(GIFT_ROW)) {
            return;
        }
        if (null == protype) {
            return;
        }
        if (null == promotiongroupno || null == ladderno) {
            return;
        }
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        List<DynamicObject> mainList = entrys.stream().filter(a -> a.get("rowtype") != null && a.getString("rowtype").equalsIgnoreCase(MAIN_ROW)).collect(Collectors.toList());
        // Main rows are keyed by the group id and ladder id joined as text, e.g. ids 11 and 22
        // give "1122".
        Map<String, List<DynamicObject>> map = mainList.stream().collect(Collectors.groupingBy(a -> String.valueOf(DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno"))) + String.valueOf(DynamicObjectUtils.getPkValue(a.getDynamicObject("ladderno")))));

        String key = String.valueOf(DynamicObjectUtils.getPkValue(promotiongroupno)) + String.valueOf(DynamicObjectUtils.getPkValue(ladderno));
        // A row whose key has no entry in the map has no main-row peers, so nothing is copied.
        if (!map.containsKey(key)) {
            return;
        }

        List<DynamicObject> filterList = map.get(key);

        // Every other main row with the same key gets all six bounds of this row.
        for (DynamicObject obj : filterList) {
            int seq = obj.getInt("seq") - 1;
            if (seq == index) {
                continue;
            }
            setValue("laddermaxamount", laddermaxamount, seq);
            setValue("laddermaxbase", laddermaxbase, seq);
            setValue("laddermaxqty", laddermaxqty, seq);
            setValue("ladderminamount", ladderminamount, seq);
            setValue("ladderminbase", ladderminbase, seq);
            setValue("ladderminqty", ladderminqty, seq);
        }
    }

    /**
     * 根据例外物料带出单位
     *
     * @param index 行号下标
     */
    private void changeExcMaterial(int index) {
        // Picking an exception material fills the exception unit with the material's base unit.
        DynamicObject item = (DynamicObject) this.getModel().getValue("exceptionitem", index);
        DynamicObject material = (DynamicObject) this.getModel().getValue("exceptionmaterial", index);
        if (null != material) {
            DynamicObject baseUnit = material.getDynamicObject("baseunit");
            if (null != baseUnit) {
                this.getModel().setValue("exceptionunit", baseUnit.get("id"), index);
            }
        } else if (null == item && null == material) {
            this.getModel().setValue("exceptionunit", null, index);
        }
    }

    /**
     * 根据例外商品带出单位和物料
     *
     * @param index 行号下标
     */
    private void changeExcItem(int index) {
        // Picking an exception item fills the exception unit with the item's base unit and, when
        // the item is linked to a material with a non-zero id, the exception material.
        DynamicObject item = (DynamicObject) this.getModel().getValue("exceptionitem", index);
        DynamicObject material = (DynamicObject) this.getModel().getValue("exceptionmaterial", index);
        if (null != item) {
            DynamicObject baseunit = item.getDynamicObject("baseunit");
            if (null != baseunit) {
                this.getModel().setValue("exceptionunit", baseunit.get("id"), index);
            }
            DynamicObject mater = item.getDynamicObject("material");
            if (null != mater) {
                if (DynamicObjectUtils.getPkValue(mater) != 0) {
                    Long materid = DynamicObjectUtils.getPkValue(mater);
                    this.getModel().setValue("exceptionmaterial", materid, index);
                }
            }
        } else if (null == item && null == material) {
            this.getModel().setValue("exceptionunit", null, index);
        }

    }

    /**
     * 赠品组号变化：清空相关字段，主产品组号带出同组号的整单折扣额
     *
     * @param index 行号下标
     */
    private void changedPggroupno(int index) {
        // A new gift-group number resets the values shared by gift-group: buy quantity, amount and
        // fixed discount on main rows, all gift-side values on gift rows.
        DynamicObject pggroupno = (DynamicObject) this.getModel().getValue("pggroupno", index);
        Object rowtype = this.getModel().getValue("rowtype", index);
        if (null != rowtype && rowtype.equals(MAIN_ROW)) {
            this.setValue("buyqty", null, index);
            this.setValue("buyamount", null, index);
            this.setValue("fixeddisctamount", null, index);
        }
        if (null != rowtype && rowtype.equals(GIFT_ROW)) {
            this.setValue("typeingroup", null, index);
            this.setValue("thatgiftqty", null, index);
            this.setValue("thatgiftexcprice", null, index);
            this.setValue("typebetgroup", null, index);
            this.setValue("isthatcycleaccount", null, index);
        }

        // Clearing the gift-group number stops after the reset.
        if (null == pggroupno) {
            return;
        }
        //P开头的组号：取同组号首行的整单折扣额
        String newnum = pggroupno.getString("number");
        // For numbers starting with "P" the row takes the fixed discount amount from the first row
        // holding that number; the scan starts at row 0 and includes this row, so if it is the
        // first holder it reads its own value, just cleared on a main row.
        if (newnum.startsWith("P")) {
            DynamicObjectCollection rules = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < rules.size(); i++) {

                DynamicObject groupno = rules.get(i).getDynamicObject("pggroupno");
                if (null != groupno && groupno.getString("number").equals(newnum)) {
                    this.getModel().setValue("fixeddisctamount", rules.get(i).get("fixeddisctamount"), index);
                    return;
                }
            }
        }
    }

    /**
     * 循环计算与最小起买量校验：
     * 未开启任何循环计算时清空最小起买值，否则最小起买值须大于购买条件。
     */
    private void checkedCycleCalcu(int index) {
        // Checks the minimum purchase limits of a main row; the flags and limits are cast
        // directly, so they must hold values, and the Integer minimum piece count is turned into a
        // BigDecimal to compare like the others.
        boolean iscycleaccount = (boolean) this.getModel().getValue("iscycleaccount", index);
        boolean isthatcycleaccount = (boolean) this.getModel().getValue("isthatcycleaccount", index);
        boolean isfixeddisctcycle = (boolean) this.getModel().getValue("isfixeddisctcycle", index);
        boolean isperpricecycle = (boolean) this.getModel().getValue("isperpricecycle", index);
        boolean ispropricecycle = (boolean) this.getModel().getValue("ispropricecycle", index);
        BigDecimal minlimitqty = (BigDecimal) this.getModel().getValue("minlimitqty", index);
        BigDecimal minlimitamount = (BigDecimal) this.getModel().getValue("minlimitamount", index);
        Integer minbuypiecein = (Integer) this.getModel().getValue("minbuypiece", index);
        BigDecimal minbuypiece = new BigDecimal(minbuypiecein);

        String rowtype = (String) this.getModel().getValue("rowtype", index);
        // Gift rows carry no buy conditions, so they are skipped.
        if (rowtype.equalsIgnoreCase(GIFT_ROW)) {
            return;
        }
        // Minimum limits make sense only with cycle calculation; with all five cycle flags off,
        // each positive minimum is reset to 0 with a tip.
        if (!(iscycleaccount || isthatcycleaccount || isfixeddisctcycle || isperpricecycle || ispropricecycle)) {
            if (minlimitqty.compareTo(ZERO) > 0) {
                this.getModel().setValue("minlimitqty", 0, index);
                this.getView().showTipNotification(String.format("促销规则第%d行中：最小起买数量已清空,请先在该行后面的对应策略“是否循环计算”中至少开启一个，才允许填写最小起买数量。", index + 1));
            }
            if (minlimitamount.compareTo(ZERO) > 0) {
                this.getModel().setValue("minlimitamount", 0, index);
                this.getView().showTipNotification(String.format("促销规则第%d行中：最小起买金额已清空,请先在该行后面的对应策略“是否循环计算”中至少开启一个，才允许填写最小起买金额 。", index + 1));
            }
            if (minbuypiece.compareTo(ZERO) > 0) {
                this.getModel().setValue("minbuypiece", 0, index);
                this.getView().showTipNotification(String.format("促销规则第%d行中：最小起买份数已清空,请先在该行后面的对应策略“是否循环计算”中至少开启一个，才允许填写最小起买份数。", index + 1));
            }
        } else {
            // With a cycle flag on, each minimum must exceed its buy condition when both are
            // positive; e.g. buy quantity 10 and minimum 10 resets the minimum to 0, while 11 is
            // kept.
            BigDecimal buyqty = (BigDecimal) this.getModel().getValue("buyqty", index);
            BigDecimal buyamount = (BigDecimal) this.getModel().getValue("buyamount", index);
            BigDecimal buymutiple = (BigDecimal) this.getModel().getValue("buymutiple", index);
            if (minlimitqty.compareTo(ZERO) > 0
                    && buyqty.compareTo(ZERO) > 0
                    && minlimitqty.compareTo(buyqty) <= 0) {
                getView().showErrorNotification(String.format("促销政策规则第[%d]行：最小起买数量必须大于购买条件数量。", index + 1));
                this.getModel().setValue("minlimitqty", 0, index);
            }
            if (minlimitamount.compareTo(ZERO) > 0
                    && buyamount.compareTo(ZERO) > 0
                    && minlimitamount.compareTo(buyamount) <= 0) {
                getView().showErrorNotification(String.format("促销政策规则第[%d]行：最小起买金额必须大于购买条件金额（含税）。", index + 1));
                this.getModel().setValue("minlimitamount", 0, index);

            }
            if (minbuypiece.compareTo(ZERO) > 0
                    && buymutiple.compareTo(ZERO) > 0
                    && minbuypiece.compareTo(buymutiple) <= 0) {
                getView().showErrorNotification(String.format("促销政策规则第[%d]行：最小起买份数必须大于指定产品购买条件份数", index + 1));
                this.getModel().setValue("minbuypiece", 0, index);
            }
        }
    }

    /**
     * 单据日期校验：
     */
    private void checkBodyTime(String key) {
        // The two header dates are checked only once both are filled.
        Date start = (Date) this.getModel().getValue("effectivedate");
        Date end = (Date) this.getModel().getValue("expirationdate");
        if (null != start && null != end) {
            // An effective date after the expiration date clears the field just edited, passed in
            // as key; equal dates are accepted because after() is strict.
            if (start.after(end)) {
                this.getView().showTipNotification("生效时间必须在失效时间之前。");
                this.getModel().setValue(key, null);
            }
        }
    }

    /**
     * 物料分组变化
     *
     * @param index 行索引
     */
    private void changedMaterialGroup(int index) {
        // A material group change clears baseunit, applies the unit and aux-property lock rules,
        // and lets a row without a group number inherit from the row above.
        this.getModel().setValue("baseunit", null, index);
        changedMaterialGroupOrItemClass(index);
        chooseMultipleInfo(index);
    }

    private void changedItemclass(int index) {
        // Same handling as for a material group change.
        this.getModel().setValue("baseunit", null, index);
        changedMaterialGroupOrItemClass(index);
        chooseMultipleInfo(index);
    }

    /**
     * 结束时间规则：
     */
    private void changedProEndTime(int index, String entry) {
        // Validates a row's end time against the header's effective and expiration dates and the
        // row's start time, then copies the range to the rest of the promotion group.
        Date effectivedate = (Date) this.getModel().getValue("effectivedate");
        Date expirationdate = (Date) this.getModel().getValue("expirationdate");
        String stime = null;
        String etime = null;
        // The label selects the field pair; any other label leaves both keys null.
        if (entry.equals("促销组")) {
            stime = "prostarttime";
            etime = "proendtime";
        } else if (entry.equals("销售主体")) {
            stime = "starttime";
            etime = "endtime";
        }
        Date start = (Date) this.getModel().getValue(stime, index);
        Date end = (Date) this.getModel().getValue(etime, index);
        if (null != end) {
            // Row times can only be checked once both header dates exist; until then the end time
            // is cleared.
            if (null == effectivedate || null == expirationdate) {
                this.getView().showTipNotification("请先填写表头的生效时间和失效时间。");
                this.getModel().setValue(etime, null, index);
                return;
            }
            // The end must lie within the header's effective and expiration dates, bounds
            // included; each failure clears the end time and returns before the group sync.
            if (end.before(effectivedate)) {
                this.getView().showTipNotification(entry + "的结束时间必须在促销政策生效时间和失效时间之间。");
                this.getModel().setValue(etime, null, index);
                return;
            }
            if (end.after(expirationdate)) {
                this.getView().showTipNotification(entry + "的结束时间必须在促销政策生效时间和失效时间之间。");
                this.getModel().setValue(etime, null, index);
                return;
            }
            if (null != start) {
                // A start time later than the end time also clears the end time.
                if (start.after(end)) {
                    this.getView().showTipNotification(entry + "的开始时间必须在促销组的结束时间之后。");
                    this.getModel().setValue(etime, null, index);
                    return;
                }
            }
        }
        //同组做时间同步
        DynamicObject groupno = (DynamicObject) this.getModel().getValue("promotiongroupno", index);
        if (null != groupno) {
            // Only promotion-group times are synchronized; sale-scope rows keep their own times.
            if (entry.equals("促销组")) {
                DynamicObjectCollection dc = getModel().getEntryEntity("entryentity");
                for (DynamicObject obj : dc) {
                    // Every row with the same group number, this row included, receives both start
                    // and end, even when one of them is empty.
                    if (null != obj.getDynamicObject("promotiongroupno") && obj.getDynamicObject("promotiongroupno").get("number").equals(groupno.get("number"))) {
                        this.getModel().setValue("prostarttime", start, obj.getInt("seq") - 1);
                        this.getModel().setValue("proendtime", end, obj.getInt("seq") - 1);
                    }
                }
            }
        }
    }

    /**
     * 开始时间校验：须在表头生效时间与失效时间之间，且不晚于结束时间。
     *
     * @param index 行索引
     */
    private void changedProStartTime(int index, String entry) {
        // Mirror of changedProEndTime for the start time; failures clear the start time instead.
        Date effectivedate = (Date) this.getModel().getValue("effectivedate");
        Date expirationdate = (Date) this.getModel().getValue("expirationdate");
        String stime = null;
        String etime = null;
        if (entry.equals("促销组")) {
            stime = "prostarttime";
            etime = "proendtime";
        } else if (entry.equals("销售主体")) {
            stime = "starttime";
            etime = "endtime";
        }
        Date start = (Date) this.getModel().getValue(stime, index);
        Date end = (Date) this.getModel().getValue(etime, index);
        if (null != start) {
            if (null == effectivedate || null == expirationdate) {
                this.getView().showTipNotification("请先填写表头的生效时间和失效时间。");
                this.getModel().setValue(stime, null, index);
                return;
            }
            // Example: header valid from the 1st to the 10th; a start on the 11th is cleared, a
            // start on the 5th with an end on the 3rd is cleared too.
            if (start.before(effectivedate)) {
                this.getView().showTipNotification(entry + "的开始时间必须在促销政策生效时间和失效时间之间。");
                this.getModel().setValue(stime, null, index);
                return;
            }
            if (start.after(expirationdate)) {
                this.getView().showTipNotification(entry + "的开始时间必须在促销政策生效时间和失效时间之间。");
                this.getModel().setValue(stime, null, index);
                return;
            }
            if (null != end) {
                if (start.after(end)) {
                    this.getView().showTipNotification(entry + "的开始时间必须在促销组的结束时间之后。");
                    this.getModel().setValue(stime, null, index);
                    return;
                }
            }
        }
        //同组做时间同步
        DynamicObject groupno = (DynamicObject) this.getModel().getValue("promotiongroupno", index);
        if (null != groupno) {
            // Unlike the end-time handler, only non-empty times are copied to the group's rows, so
            // an empty start does not blank its peers.
            if (entry.equals("促销组")) {
                DynamicObjectCollection dc = getModel().getEntryEntity("entryentity");
                for (DynamicObject obj : dc) {
                    if (null != obj.getDynamicObject("promotiongroupno") && obj.getDynamicObject("promotiongroupno").get("number").equals(groupno.get("number"))) {
                        if (start != null) {
                            this.getModel().setValue("prostarttime", start, obj.getInt("seq") - 1);
                        }
                        if (end != null) {
                            this.getModel().setValue("proendtime", end, obj.getInt("seq") - 1);
                        }
                    }
                }
            }
        }

    }

    /**
     * 物料变化事件;
     * 1.带出物料基本单位，并按物料是否启用辅助属性控制辅助属性可编辑；
     * 2.物料清空时清空单位和辅助属性；
     *
     * @param index 行号
     */
    private void changedMaterials(int index) {
        // A chosen material fills the unit with its base unit and opens the aux property only when
        // the material uses aux properties.
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", index);
        if (null != material) {
            DynamicObject baseUnit = material.getDynamicObject("baseunit");
            if (null != baseUnit) {
                this.getModel().setValue("unit", baseUnit.get("id"), index);
            }
            if (material.getBoolean("isuseauxpty")) {
                getView().setEnable(Boolean.TRUE, index, new String[]{"auxpty"});
            } else {
                getView().setEnable(Boolean.FALSE, index, new String[]{"auxpty"});
            }
        } else if (null == material) {
            this.getModel().setValue("unit", null, index);
            this.getModel().setValue("auxpty", null, index);
        }
        // A row without a group number then inherits the group settings of the row above.
        chooseMultipleInfo(index);
    }

    /**
     * 商品变化事件;
     * 1.带出商品订货单位；
     * 2.商品关联物料时，带出物料和辅助属性；
     * 3.商品清空时清空单位和辅助属性；
     *
     * @param index 行号
     */
    private void changedItem(int index) {
        // A chosen item fills the unit with its order unit and, when linked to a material, fills
        // that material and its aux property.
        DynamicObject item = (DynamicObject) this.getModel().getValue("item", index);
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", index);
        if (null != item) {
            DynamicObject orderunit = item.getDynamicObject("orderunit");
            if (null != orderunit) {
                this.getModel().setValue("unit", orderunit.get("id"), index);
            }
            DynamicObject mater = item.getDynamicObject("material");
            if (null != mater) {
                // A linked material with id 0 is treated as absent, so material and aux property
                // are left as they are.
                if (DynamicObjectUtils.getPkValue(mater) != 0) {
                    Long materid = DynamicObjectUtils.getPkValue(mater);
                    //展示到表体上：物料
                    setValue("material", materid, index, Boolean.FALSE);

                    QFilter qFilter = new QFilter("id", QCP.equals, materid);
                    ORM orm = ORM.create();
                    // The first aux-property row of the material is taken through the alias
                    // auxpty; the query must return at least one row, as get(0) is called on it.
                    DynamicObjectCollection materialList = orm.query(BD_MATERIAL, "id,auxptyentry.auxpty auxpty", qFilter.toArray());
                    Long auxpty = materialList.get(0).getLong("auxpty");
                    //辅助属性也取出来：
                    this.getModel().setValue("auxpty", auxpty, index);
                    // The material is read back from the model to decide whether the aux property
                    // stays editable.
                    material = (DynamicObject) this.getModel().getValue("material", index);
                    if (material.getBoolean("isuseauxpty")) {
                        getView().setEnable(Boolean.TRUE, index, new String[]{"auxpty"});
                    } else {
                        getView().setEnable(Boolean.FALSE, index, new String[]{"auxpty"});
                    }
                }
            }

        } else if (item == null) {
            this.getModel().setValue("unit", null, index);
            this.getModel().setValue("auxpty", null, index);
        }
        chooseMultipleInfo(index);
    }

    /**
     * Lets a row that has no promotion group number join the group of the row directly above; rows
     * that already have a group number are left untouched.
     */
    private void chooseMultipleInfo(int index) {
        if (this.getModel().getValue("promotiongroupno", index) != null) {
            return;
        }
        int before = index - 1;
        // The first row, or a row below one without a group number, inherits nothing.
        if (before >= 0) {
            DynamicObject promoteNo = (DynamicObject) this.getModel().getValue("promotiongroupno", before);
            if (promoteNo == null) {
                return;
            }
            Object promotePriority = this.getModel().getValue("prioritydetail", before);
            Object ladderNo = this.getModel().getValue("ladderno", before);
            String rowtype = (String) this.getModel().getValue("rowtype", before);
            Object pgroup = this.getModel().getValue("pggroupno", before);
            Object procondition = this.getModel().getValue("procondition", before);
            Object starttime = this.getModel().getValue("prostarttime", before);
            Object endtime = this.getModel().getValue("proendtime", before);
            Object remark = this.getModel().getValue("remark", before);
            // Priority, row type, gift-group number, condition, time range and remark come from
            // the row above; rowtype must be non-null, as isEmpty is called on it below.
            this.setValue("prioritydetail", promotePriority, index, Boolean.FALSE);
            this.setValue("rowtype", rowtype, index, Boolean.FALSE);
            this.setValue("pggroupno", pgroup, index, Boolean.FALSE);
            this.setValue("procondition", procondition, index, Boolean.FALSE);
            this.setValue("prostarttime", starttime, index, Boolean.FALSE);
            this.setValue("proendtime", endtime, index, Boolean.FALSE);
            this.setValue("remark", remark, index, Boolean.FALSE);
            // Gift rows get the fixed gift strategy and a locked strategy column; when a promotion
            // type is set, the strategies copied at the next step overwrite it.
            if (!rowtype.isEmpty() && rowtype.equalsIgnoreCase(GIFT_ROW)) {
                DynamicObject strategy = BusinessDataServiceHelper.loadSingle(1082562329498918912L, OCDPM_PROMOTIONSTRATEGY);
                if (null != strategy) {
                    DynamicObjectCollection dc = new DynamicObjectCollection();
                    dc.add(strategy);
                    this.setValue("prostrategy", dc, index);
                    getView().setEnable(Boolean.FALSE, index, new String[]{"prostrategy"});
                }
            }

            this.setValue("ladderno", ladderNo, index, Boolean.FALSE);
            // The row now has a group number, so later item or material changes on it no longer
            // reach this method's copying.
            this.setValue("promotiongroupno", promoteNo, index, Boolean.FALSE);
            DynamicObject promoteType = (DynamicObject) this.getModel().getValue("promotetype");
            if (promoteType != null) {
                DynamicObjectCollection proStrategies = promoteType.getDynamicObjectCollection("promstrategy");
                // The row above's strategies are copied as an id array, and the columns they do
                // not use are locked and cleared.
                DynamicObjectCollection strategies = (DynamicObjectCollection) this.getModel().getValue("prostrategy", before);
                ArrayList<Object> idList = new ArrayList<>(strategies.size());
                for (DynamicObject obj : strategies) {
                    idList.add(DynamicObjectUtils.getPkValue(obj.getDynamicObject(1)));
                }
                this.setValue("prostrategy", idList.toArray(), index, Boolean.FALSE);
                this.promoteStrategyControl(index);
                if (proStrategies != null && proStrategies.size() == 1) {
                    getView().setEnable(Boolean.FALSE, index, new String[]{"prostrategy"});
                }
            }


            DynamicObject promotetype = (DynamicObject) this.getModel().getValue("promotetype");
            DynamicObject promobject = promotetype.getDynamicObject("promobject");
            if (null == promobject) {
                return;
            }
            //促销对象为单品时，促销分组号自增+1
            if (promobject.getString("number").equalsIgnoreCase(DP_OBJECT)) {
                setValue("promotiongroupno", PromotionNoNextNo(promoteNo), index, Boolean.FALSE);
            }

            //促销对象为任一产品组合或指定产品组合时，复制上一行的数值
            if (rowtype.equalsIgnoreCase(MAIN_ROW) && (promobject.getString("number").equalsIgnoreCase(RYCPZH_OBJECT) || promobject.getString("number").equalsIgnoreCase(ZDCPZH_OBJECT)
            )) {
                copyDigtalValue(before, index);
            }
            //促销对象为单品/整单时，主产品行锁定赠品组号
            if (rowtype.equalsIgnoreCase(MAIN_ROW) && (promobject.getString("number").equalsIgnoreCase(DP_OBJECT)
                    || promobject.getString("number").equalsIgnoreCase(ZD_OBJECT))) {
                getView().setEnable(Boolean.FALSE, index, new String[]{"pggroupno"});
            }

            //促销对象为任一产品组合时，主产品行赠品组号取默认值并锁定
            if (rowtype.equalsIgnoreCase(MAIN_ROW) && promobject.getString("number").equalsIgnoreCase(RYCPZH_OBJECT)) {
                this.setValue("pggroupno", 1102838007251226624L, index, Boolean.FALSE);
                getView().setEnable(Boolean.FALSE, index, new String[]{"pggroupno"});
            }

            // Reset so that the next change event is handled normally.
            triggerChangeEvent = true;
            //赠品行重新锁定字段
            if (GIFT_ROW.equalsIgnoreCase(rowtype)) {
                rowGiftDoing(index);
            }
        }
    }

    /**
     * 找到下一个促销分组号，不存在时新建
     *
     * @param promoteNo 原促销分组号
     * @return 新促销分组号
     */
    private Long PromotionNoNextNo(DynamicObject promoteNo) {
        // Returns the id of the assistant-data entry following the given promotion group number;
        // only numbers made of digits alone are advanced, others give null.
        String numStr = promoteNo.getString("number");
        if (numStr == null) {
            return null;
        }
        char[] arr = numStr.toCharArray();
        for (char ch : arr) {
            if (ch < '0' || ch > '9') {
                return null;
            }
        }
        // One is added and single digits are zero-padded to two: "04" gives 5 and "05", "09" gives
        // 10 and "10"; "12" gives "13".
        int nextDigital = Integer.parseInt(numStr) + 1;
        String nextNumber = String.valueOf(Integer.parseInt(numStr) + 1);
        if (nextDigital <= 9) {
            nextNumber = "0" + nextNumber;
        }
        // An existing entry is reused only if it is in the fixed group, enabled and has status
        // 'C'.
        QFilter f = new QFilter("group.id", QCP.equals, 1102834530668138496L)
                .and("number", QCP.equals, nextNumber)
                .and("enable", QCP.equals, '1')
                .and("status", QCP.equals, 'C');
        DynamicObject nextNo = BusinessDataServiceHelper.loadSingle(ASSISTANTDATA, "id", f.toArray());
        if (null != nextNo) {
            return nextNo.getLong("id");
        }

        // Otherwise the entry is created with the number as both number and name, enabled, status
        // 'C' and a fixed create org, and saved at once, so it persists even if the bill is never
        // saved.
        DynamicObject newPromotionNo = BusinessDataServiceHelper.newDynamicObject(ASSISTANTDATA);
        newPromotionNo.set("number", nextNumber);
        newPromotionNo.set("name", nextNumber);
        newPromotionNo.set("group_id", 1102834530668138496L);
        newPromotionNo.set("createtime", new Date());
        newPromotionNo.set("enable", '1');
        newPromotionNo.set("createorg_id", 100000L);
        newPromotionNo.set("status", 'C');
        ArrayList<DynamicObject> list = new ArrayList<>(8);
        list.add(newPromotionNo);
        BusinessDataServiceHelper.save(newPromotionNo.getDataEntityType(), list.toArray());
        // The primary key of the saved entry is returned.
        return DynamicObjectUtils.getPkValue(newPromotionNo);
    }

    /**
     * 复制上一行的数值字段
     *
     * @param before 原行
     * @param index  新行
     */
    private void copyDigtalValue(int before, int index) {
        // Copies the twelve numeric rule values (ladder bounds, buy conditions, minimum limits)
        // from row before to row index, reading them all first.
        Object laddermaxamount = this.getModel().getValue("laddermaxamount", before);
        Object laddermaxbase = this.getModel().getValue("laddermaxbase", before);
        Object laddermaxqty = this.getModel().getValue("laddermaxqty", before);
        Object ladderminamount = this.getModel().getValue("ladderminamount", before);
        Object ladderminbase = this.getModel().getValue("ladderminbase", before);
        Object ladderminqty = this.getModel().getValue("ladderminqty", before);
        Object buyamount = this.getModel().getValue("buyamount", before);
        Object buymutiple = this.getModel().getValue("buymutiple", before);
        Object buyqty = this.getModel().getValue("buyqty", before);
        Object minbuypiece = this.getModel().getValue("minbuypiece", before);
        Object minlimitamount = this.getModel().getValue("minlimitamount", before);
        Object minlimitqty = this.getModel().getValue("minlimitqty", before);

        this.setValue("laddermaxamount", laddermaxamount, index, Boolean.FALSE);
        this.setValue("laddermaxbase", laddermaxbase, index, Boolean.FALSE);
        this.setValue("laddermaxqty", laddermaxqty, index, Boolean.FALSE);
        this.setValue("ladderminamount", ladderminamount, index, Boolean.FALSE);
        this.setValue("ladderminbase", ladderminbase, index, Boolean.FALSE);
        this.setValue("ladderminqty", ladderminqty, index, Boolean.FALSE);
        this.setValue("buyamount", buyamount, index, Boolean.FALSE);
        this.setValue("buymutiple", buymutiple, index, Boolean.FALSE);
        this.setValue("buyqty", buyqty, index, Boolean.FALSE);
        this.setValue("minbuypiece", minbuypiece, index, Boolean.FALSE);
        this.setValue("minlimitamount", minlimitamount, index, Boolean.FALSE);
        this.setValue("minlimitqty", minlimitqty, index, Boolean.FALSE);

    }

    /**
     * 行类型变化：控制赠品组号并带出促销条件。
     *
     * @param index 行索引
     */
    private void changeRowType(int index) {
        // Without a promotion type or row type nothing changes.
        DynamicObject promotetype = (DynamicObject) this.getModel().getValue("promotetype");
        Object rowtype = getModel().getValue("rowtype", index);
        if (null == promotetype || null == rowtype) {
            return;
        }
        String numobj = promotetype.getDynamicObject("promobject").getString("number");
        // Single-item main rows get the fixed default gift-group id, passed as text, and a locked
        // column; every other combination unlocks the gift-group number.
        if (!numobj.isEmpty() && numobj.equals(DP_OBJECT) && rowtype.equals(MAIN_ROW)) {

            this.getModel().setValue("pggroupno", "1102838007251226624", index);
            getView().setEnable(Boolean.FALSE, index, new String[]{"pggroupno"});
        } else {
            getView().setEnable(Boolean.TRUE, index, new String[]{"pggroupno"});
        }
        // The promotion type's requirement becomes the row's condition whenever it is set.
        String promrequire = promotetype.getString("promrequire");
        if (null != promrequire) {

            this.getModel().setValue("procondition", promrequire, index);
        }
    }


    /**
     * 促销策略变化：控制本行策略字段，并同步到同组同阶梯的其他主产品行。
     *
     * @param index 行索引
     */
    private void changedProStrategy(int index) {
        // Applies a main row's new strategy list to its own columns, then copies it to every other
        // main row with the same group and ladder number.
        DynamicObject promoteNo = (DynamicObject) getModel().getValue("promotiongroupno", index);
        DynamicObject ladderNo = (DynamicObject) getModel().getValue("ladderno", index);
        String rowtype = (String) this.getModel().getValue("rowtype", index);
        // Gift rows keep their fixed strategy, so their changes are not propagated.
        if (rowtype == null || GIFT_ROW.equalsIgnoreCase(rowtype)) {
            return;
        }

        DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
        DynamicObjectCollection dc = (DynamicObjectCollection) this.getModel().getValue("prostrategy", index);
        // The strategy ids are collected once and reused for every peer row.
        ArrayList<Object> idList = new ArrayList<>(dc.size());
        for (DynamicObject obj : dc) {
            idList.add(DynamicObjectUtils.getPkValue(obj.getDynamicObject(1)));
        }
        promoteStrategyControl(index);

        // A row without a promotion group number matches no rows, since the filter requires one;
        // the ladder id is compared even for no-ladder types.
        List<DynamicObject> rowlist = entries.stream()
                .filter(a -> a.get("rowtype") != null && promoteNo != null
                        && MAIN_ROW.equalsIgnoreCase(a.getString("rowtype"))
                        && DynamicObjectUtils.getPkValue(promoteNo) == DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno"))
                        && DynamicObjectUtils.getPkValue(ladderNo) == DynamicObjectUtils.getPkValue(a.getDynamicObject("ladderno"))
                ).collect(Collectors.toList());
        if (rowlist.size() == 0) {
            return;
        }

        for (DynamicObject row : rowlist) {
            int toIndex = row.getInt("seq") - 1;
            if (toIndex == index) {
                continue;
            }
            // Each peer gets the same strategies and then has its strategy columns locked or
            // cleared to match.
            this.setValue("prostrategy", idList.toArray(), toIndex, Boolean.FALSE);
            promoteStrategyControl(toIndex);
        }
    }

    /**
     * 按本行所选促销策略控制策略字段的可编辑状态，未选策略的字段清空
     *
     * @param index 行索引
     */
    private void promoteStrategyControl(int index) {
        // Turns the row's selected strategy numbers into column states: a selected strategy
        // unlocks its columns, an unselected one locks and clears them.
        DynamicObjectCollection dc = (DynamicObjectCollection) this.getModel().getValue("prostrategy", index);
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < dc.size(); i++) {
            DynamicObject prom = dc.get(i);
            String num = ((DynamicObject) prom.get(1)).getString("number");
            list.add(num);
        }
        DynamicObject protype = (DynamicObject) this.getModel().getValue("promotetype");
        String rowtype = (String) this.getModel().getValue("rowtype", index);
        String laddertype = null;
        if (null != protype) {
            laddertype = protype.getString("laddertype");
        }
        // Example: with only the discount-rate strategy selected, thisgiftqty and iscycleaccount
        // are locked and emptied, while discounttate stays editable.
        if (list.contains(BPZS_STRATEGY)) {
            getView().setEnable(true, index, new String[]{"thisgiftqty"});
            getView().setEnable(true, index, new String[]{"iscycleaccount"});
        } else {
            getView().setEnable(false, index, new String[]{"thisgiftqty"});
            getView().setEnable(false, index, new String[]{"iscycleaccount"});
            this.getModel().setValue("thisgiftqty", null, index);
            this.getModel().setValue("iscycleaccount", null, index);
        }
        //赠单品或品项
        if (list.contains(ZDPZS_STRATEGY)) {
            // With the gift-item strategy, a main row edits only the cycle flag and between-group
            // type; a gift row is not changed by this branch.
            if (null != rowtype && rowtype.equals(MAIN_ROW)) {
                getView().setEnable(false, index, new String[]{"thatgiftqty"});
                getView().setEnable(false, index, new String[]{"thatgiftexcprice"});
                getView().setEnable(true, index, new String[]{"isthatcycleaccount"});
                getView().setEnable(false, index, new String[]{"typeingroup"});
                getView().setEnable(true, index, new String[]{"typebetgroup"});
            }
        } else {
            // Without the gift-item strategy, a gift row has its five gift fields unlocked and
            // cleared.
            if (null != rowtype && rowtype.equals(GIFT_ROW)) {
                getView().setEnable(true, index, new String[]{"thatgiftqty"});
                getView().setEnable(true, index, new String[]{"thatgiftexcprice"});
                getView().setEnable(true, index, new String[]{"isthatcycleaccount"});
                getView().setEnable(true, index, new String[]{"typeingroup"});
                getView().setEnable(true, index, new String[]{"typebetgroup"});
                this.getModel().setValue("thatgiftqty", null, index);
                this.getModel().setValue("thatgiftexcprice", null, index);
                this.getModel().setValue("isthatcycleaccount", false, index);
                this.getModel().setValue("typeingroup", null, index);
                this.getModel().setValue("typebetgroup", null, index);
            }

            // Without the gift-item strategy, a main row loses its gift fields, and every non-main
            // row of its group (and ladder, with ladders) loses its product, unit, aux property
            // and gift values.
            if (null != rowtype && rowtype.equals(MAIN_ROW)) {
                getView().setEnable(false, index, new String[]{"thatgiftqty"});
                getView().setEnable(false, index, new String[]{"thatgiftexcprice"});
                getView().setEnable(false, index, new String[]{"typeingroup"});
                this.setValue("isthatcycleaccount", false, index);
                this.setValue("typebetgroup", null, index);
                DynamicObject promotionNo = (DynamicObject) getModel().getValue("promotiongroupno", index);
                DynamicObject ladderNo = (DynamicObject) getModel().getValue("ladderno", index);
                DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
                for (DynamicObject obj : entrys) {
                    // Only main rows are skipped, so rows with an empty row type are cleared too
                    // when they match.
                    if (obj.get("rowtype") != null && MAIN_ROW.equalsIgnoreCase(obj.getString("rowtype"))) {
                        continue;
                    }
                    DynamicObject toPromotionNo = obj.getDynamicObject("promotiongroupno");
                    DynamicObject toLadderNo = obj.getDynamicObject("ladderno");
                    int seq = obj.getInt("seq") - 1;
                    // A row is cleared only when checkLadderType finds it in the same group, and
                    // with ladders the same ladder.
                    boolean check = checkLadderType(laddertype, toPromotionNo, ladderNo, promotionNo, toLadderNo);
                    if (check) {
                        setValue("item", null, seq);
                        setValue("material", null, seq);
                        setValue("unit", null, seq);
                        setValue("auxpty", null, seq);
                        setValue("typeingroup", null, seq);
                        setValue("thatgiftqty", null, seq);
                        setValue("isthatcycleaccount", null, seq);
                        setValue("typebetgroup", null, seq);
                        setValue("thatgiftexcprice", null, seq);
                    }
                }

            }
        }
        //折扣率
        if (list.contains(ZKL_STRATEGY)) {
            // The remaining strategies each unlock their own columns when selected, or lock and
            // clear them when not.
            getView().setEnable(true, index, new String[]{"discounttate"});
        } else {
            getView().setEnable(false, index, new String[]{"discounttate"});
            this.getModel().setValue("discounttate", null, index);
        }
        if (list.contains(ZDZKE_STRATEGY)) {
            getView().setEnable(true, index, new String[]{"fixeddisctamount"});
            getView().setEnable(true, index, new String[]{"isfixeddisctcycle"});
        } else {
            getView().setEnable(false, index, new String[]{"fixeddisctamount"});
            getView().setEnable(false, index, new String[]{"isfixeddisctcycle"});
            this.getModel().setValue("fixeddisctamount", null, index);
            this.getModel().setValue("isfixeddisctcycle", null, index);
        }
        //单件折扣额
        if (list.contains(DJZKE_STRATEGY)) {
            getView().setEnable(true, index, new String[]{"pricedisctamt"});
            getView().setEnable(true, index, new String[]{"isperpricecycle"});
        } else {
            getView().setEnable(false, index, new String[]{"pricedisctamt"});
            getView().setEnable(false, index, new String[]{"isperpricecycle"});
            this.getModel().setValue("pricedisctamt", null, index);
            this.getModel().setValue("isperpricecycle", null, index);
        }
        //整单折扣率
        if (list.contains(ZDZKL_STRATEGY)) {
            getView().setEnable(true, index, new String[]{"totaldiscount"});
        } else {
            getView().setEnable(false, index, new String[]{"totaldiscount"});
            this.getModel().setValue("totaldiscount", null, index);
        }
        if (list.contains(CXDJ_STRATEGY)) {
            getView().setEnable(true, index, new String[]{"prounitprice"});
            getView().setEnable(true, index, new String[]{"ispropricecycle"});
        } else {
            getView().setEnable(false, index, new String[]{"prounitprice"});
            getView().setEnable(false, index, new String[]{"ispropricecycle"});
            this.getModel().setValue("prounitprice", null, index);
            this.getModel().setValue("ispropricecycle", null, index);
        }
    }

    /**
     * 判断目标行是否与本行同一促销分组号（有阶梯时还须同一阶梯号）
     */
    private boolean checkLadderType(String laddertype, DynamicObject toPromotionNo, DynamicObject ladderNo, DynamicObject promotionNo, DynamicObject toLadderNo) {
        // A row belongs to the same set only with a known ladder type and the same group id.
        if (laddertype == null || DynamicObjectUtils.getPkValue(toPromotionNo) != DynamicObjectUtils.getPkValue(promotionNo)) {
            return false;
        }
        // Without ladders the group match suffices; with ladders the ladder ids must match too,
        // e.g. group 01 ladder S1 versus group 01 ladder S2 gives false.
        if (laddertype.equals(NOLADDER) || (!laddertype.equals(NOLADDER) && DynamicObjectUtils.getPkValue(ladderNo) == DynamicObjectUtils.getPkValue(toLadderNo))) {
            return true;
        }
        return false;
    }

    /**
     * 按本行所选促销策略控制策略字段的可编辑状态
     *
     * @param index 行索引
     */
    private void StrategyControlEnable(int index) {
        // Reapplies the same column states as promoteStrategyControl after a value change, but
        // only switches editability and never clears values.
        DynamicObjectCollection strategis = (DynamicObjectCollection) this.getModel().getValue("prostrategy", index);
        if (null == strategis || strategis.size() == 0) {
            // A row with no strategies cannot edit any strategy column.
            getView().setEnable(false, index, strategyControlFieds);
        } else {
            // Grouping by strategy number yields the set of selected numbers; duplicates collapse
            // into one key.
            Map<String, List<DynamicObject>> map = strategis.stream().collect(Collectors.groupingBy(a -> a.getDynamicObject(1).getString("number")));
            Set<String> set = map.keySet();
            if (set.contains(BPZS_STRATEGY)) {
                getView().setEnable(true, index, new String[]{"thisgiftqty", "iscycleaccount"});
            } else {
                getView().setEnable(false, index, new String[]{"thisgiftqty", "iscycleaccount"});
            }
            //赠单品或品项：赠品行和主产品行分别控制
            if (set.contains(ZDPZS_STRATEGY)) {
                // With the gift-item strategy, gift rows edit all five gift fields and main rows
                // only the cycle flag and between-group type; rowtype must be non-null here.
                String rowtype = (String) this.getModel().getValue("rowtype", index);
                if (!rowtype.isEmpty() && rowtype.equalsIgnoreCase(GIFT_ROW)) {
                    getView().setEnable(true, index, new String[]{"typeingroup", "thatgiftqty", "thatgiftexcprice", "isthatcycleaccount", "typebetgroup"});
                } else if (!rowtype.isEmpty() && rowtype.equalsIgnoreCase(MAIN_ROW)) {
                    getView().setEnable(true, index, new String[]{"isthatcycleaccount", "typebetgroup"});
                }
            } else {
                getView().setEnable(false, index, new String[]{"typeingroup", "thatgiftqty", "thatgiftexcprice", "isthatcycleaccount", "typebetgroup"});
            }
            //折扣率
            if (set.contains(ZKL_STRATEGY)) {
                getView().setEnable(true, index, new String[]{"discounttate"});
            } else {
                getView().setEnable(false, index, new String[]{"discounttate"});
            }
            if (set.contains(ZDZKE_STRATEGY)) {
                getView().setEnable(true, index, new String[]{"fixeddisctamount", "isfixeddisctcycle"});
            } else {
                getView().setEnable(false, index, new String[]{"fixeddisctamount", "isfixeddisctcycle"});
            }
            //单件折扣额
            if (set.contains(DJZKE_STRATEGY)) {
                getView().setEnable(true, index, new String[]{"pricedisctamt", "isperpricecycle"});
            } else {
                getView().setEnable(false, index, new String[]{"pricedisctamt", "isperpricecycle"});
            }
            //整单折扣率
            if (set.contains(ZDZKL_STRATEGY)) {
                getView().setEnable(true, index, new String[]{"totaldiscount"});
            } else {
                getView().setEnable(false, index, new String[]{"totaldiscount"});
            }
            if (set.contains(CXDJ_STRATEGY)) {
                getView().setEnable(true, index, new String[]{"prounitprice", "ispropricecycle"});
            } else {
                getView().setEnable(false, index, new String[]{"prounitprice", "ispropricecycle"});
            }
        }
    }

    /**
     * 促销类型变化
     */
    private void changedpromotetype() {
        //清空促销规则和各范围分录
        this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();
        // All four entries are emptied directly on the data entity, so rows built for the old type
        // disappear; the grids are refreshed after the field rules are reapplied.
        this.getModel().getDataEntity(true).getDynamicObjectCollection("orderscopeentry").clear();
        this.getModel().getDataEntity(true).getDynamicObjectCollection("salescopeentry").clear();
        this.getModel().getDataEntity(true).getDynamicObjectCollection("exceptionentry").clear();
        //根据相应的字段，实时改变字段的状态
        rulesByPromotionType();
        //更新分录
        this.getView().updateView("orderscopeentry");
        this.getView().updateView("salescopeentry");
        this.getView().updateView("exceptionentry");
        this.getView().updateView("entryentity");
    }

    /**
     * 根据相应的促销类型去实现字段的显示与隐藏、以及是否必填的实现等
     */
    public void rulesByPromotionType() {
        // Applies the promotion type's field rules to the whole form; without a type, the entry
        // row buttons are disabled.
        DynamicObject promotetype = (DynamicObject) this.getModel().getValue("promotetype");
        if (promotetype == null) {
            getView().setEnable(false, entryops);
        } else {
            getView().setEnable(true, entryops);
        }


        // Rule columns and strategy columns are shown and opened first, so hiding done for a
        // previous type is undone before the new rules apply.
        getView().setVisible(true, changePromotionFields);
        getView().setEnable(true, changePromotionFields);
        getView().setVisible(true, strategyControlFieds);

        //用于促销类型变化处理
        if (null != promotetype && null != promotetype.get("promlink")) {
            // Every scope and product column is shown and enabled, and both scope subjects made
            // optional, before the link value hides what does not apply.
            String promlink = promotetype.getString("promlink");
            //促销订货对象全部显示，再按促销链路隐藏
            getView().setVisible(true, new String[]{"saleorg", "customer", "customerclass"});
            getView().setVisible(true, new String[]{"salechannel", "orderchannel", "channelclass"});
            setMustInput("saleorg", false);
            setMustInput("salechannel", false);
            //例外字段
            getView().setVisible(true, new String[]{"exceptionitem", "exceptionmaterial"});
            //商品、物料及其分类字段全部显示
            getView().setVisible(true, new String[]{"material", "materialgroup", "item", "itemclass", "itemmodule", "materialmodule", "excitemmodule", "excmaterialmodule", "itemnumber", "itemclassnumber", "materialgroupnumber", "materialnumber", "excitemnumber", "excmaterialnumber"});
            getView().setEnable(true, new String[]{"exceptionitem", "exceptionmaterial", "material", "materialgroup", "item", "itemclass", "itemmodule", "materialmodule", "excitemmodule", "excmaterialmodule", "itemnumber", "itemclassnumber", "materialgroupnumber", "materialnumber", "excitemnumber", "excmaterialnumber"});

            // Link "A" hides the material side and the sale organization and customer fields and
            // requires a sale channel; "B" hides the item side and channels and requires a sale
            // organization; "C" hides the material side, sale channel and customer and requires a
            // sale organization; other values keep everything.
            switch (promlink) {
                case "A":
                    getView().setEnable(false, new String[]{"exceptionmaterial", "material", "materialgroup", "materialmodule", "excmaterialmodule", "materialgroupnumber", "materialnumber", "excmaterialnumber"});
                    getView().setVisible(false, new String[]{"materialmodule", "saleorg", "customer", "customerclass", "excmaterialmodule", "exceptionmaterial", "materialgroupnumber", "materialnumber", "excmaterialnumber"});
                    setMustInput("salechannel", true);
                    break;
                case "B":
                    setMustInput("saleorg", true);

                    getView().setEnable(false, new String[]{"exceptionitem", "item", "itemclass", "itemmodule", "excitemmodule", "itemclassnumber", "itemnumber", "excitemnumber"});
                    getView().setVisible(false, new String[]{"itemmodule", "salechannel", "orderchannel", "channelclass", "excitemmodule", "exceptionitem", "itemclassnumber", "itemnumber", "excitemnumber"});
                    break;
                case "C":
                    setMustInput("saleorg", true);

                    getView().setEnable(false, new String[]{"exceptionmaterial", "material", "materialgroup", "materialmodule", "excmaterialmodule", "materialgroupnumber", "materialnumber", "excmaterialnumber"});
                    getView().setVisible(false, new String[]{"materialmodule", "salechannel", "customer", "customerclass", "excmaterialmodule", "exceptionmaterial", "materialgroupnumber", "materialnumber", "excmaterialnumber"});
                    break;
                default:
                    break;
            }

        }
        //促销类型存在：设置规则
        if (null != promotetype) {
            //取出促销类型上设置好的字段规则：是否必填、是否显示、是否可编辑
            DynamicObjectCollection entrys =
                    OcdpmPromotePolicyHelper.queryFilterRulesSetting(promotetype.getLong("id"));

            // Field rules stored for the promotion type are applied column by column on the rule
            // grid.
            EntryGrid grid = this.getView().getControl("entryentity");

            //每条都要单独设置:必填和显示状态
            for (DynamicObject obj : entrys) {
                String key = obj.getString("fieldkey");
                String name = obj.getString("fieldname");
                // A required field only gets "*" added to its column header.
                if (obj.getBoolean("require") == true) {
                    grid.setColumnProperty(key, "header", new LocaleString(name + "*"));
                }
                boolean ishide = obj.getBoolean("ishide");
                // A false ishide value hides the column, and a false isedit value locks it.
                if (obj.getBoolean("ishide") == false) {
                    getView().setVisible(false, new String[]{key});
                }
                if (obj.getBoolean("isedit") == false) {
                    getView().setEnable(false, new String[]{key});
                }

                //隐藏了：商品/物料带出编码和名称的字段
                if (key.equalsIgnoreCase("item") && ishide == false) {
                    getView().setVisible(false, new String[]{"itemmodule", "itemnumber"});
                    continue;
                }
                if (key.equalsIgnoreCase("material") && ishide == false) {
                    getView().setVisible(false, new String[]{"materialmodule", "materialnumber"});
                    continue;
                }
                if (key.equalsIgnoreCase("itemclass") && ishide == false) {
                    getView().setVisible(false, new String[]{"itemclassnumber"});
                    continue;
                }
                if (key.equalsIgnoreCase("materialgroup") && ishide == false) {
                    getView().setVisible(false, new String[]{"materialgroupnumber"});
                    continue;
                }
            }
        }
        //促销对象为整单或指定产品组合时隐藏该页签
        if (null != promotetype) {
            // The "tablw" tab is hidden for whole-order and specific-combination objects and shown
            // for all others.
            DynamicObject promobject = promotetype.getDynamicObject("promobject");
            if (null != promobject && (promobject.getString("number").equalsIgnoreCase(ZD_OBJECT)
                    || promobject.getString("number").equalsIgnoreCase(ZDCPZH_OBJECT))) {
                getView().setVisible(false, new String[]{"tablw"});
            } else {
                getView().setVisible(true, new String[]{"tablw"});
            }
        }
        //促销策略含赠单品时显示新增赠品行，其余不显示。
        if (null != promotetype) {
            // The add-gift-row button is shown only when the type's strategies include the
            // gift-item strategy.
            boolean isgiftadd = false;
            DynamicObjectCollection dc = promotetype.getDynamicObjectCollection("promstrategy");
            for (DynamicObject dobj : dc) {
                if (dobj.getDynamicObject(1).get("number").equals(ZDPZS_STRATEGY)) {
                    isgiftadd = true;
                    break;
                }
            }
            if (!isgiftadd) {
                getView().setVisible(false, new String[]{"addgiftrow"});
            } else {
                getView().setVisible(true, new String[]{"addgiftrow"});
            }
        }

        // The add-ladder-row button is hidden only for no-ladder types; without a type it is
        // shown.
        if (null != promotetype && null != promotetype.get("laddertype") && promotetype.get("laddertype").equals(NOLADDER)) {
            getView().setVisible(false, new String[]{"addladderrow"});
        } else {
            getView().setVisible(true, new String[]{"addladderrow"});
        }
    }

    /**
     * 注册过滤监听
     *
     * @param f7Keys f7集合
     */
    public void addF7Listeners(String[] f7Keys) {
        // Each key must resolve to a basedata edit control on the view.
        for (String key : f7Keys) {
            BasedataEdit basedataEdit = getView().getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Builds a list filter according to the lookup field being opened; promotetype and
        // unlisted keys get none.
        String key = arg.getProperty().getName();
        QFilter qFilter = null;
        switch (key) {
            case "pggroupno":
                //赠品组号
                qFilter = filterGroup(arg.getRow());
                break;
            case "item":
                //目标品项
                qFilter = filterItemAndMaterial(arg.getRow());
                break;
            case "material":
                //物料资料过滤
                qFilter = filterItemAndMaterial(arg.getRow());
                break;
            case "saleorg":
                //销售组织
                qFilter = filterSaleOrg(arg.getRow());
                break;
            case "prostrategy":
                //促销策略
                qFilter = filterProstrategy(arg.getRow());
                break;
            case "orderchannel":
                //订货渠道
                qFilter = filterOrderChannel(arg.getRow());
                break;
            case "salechannel":
                //销售渠道
                qFilter = filterSaleChannel(arg.getRow());
                break;
            case "channelclass":
                //渠道分类
                qFilter = filterOrderChannelClase();
                break;
            case "customer":
                //客户
                qFilter = filterCustomer(arg.getRow());
                break;
            case "promotetype":
                break;
            default:
                break;
        }
        // The opened form is expected to be a list; the filter chosen above, possibly null,
        // replaces its list filter.
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 渠道分类过滤：去掉订货范围中已经选择的
     */
    private QFilter filterOrderChannelClase() {
        // "1 = 1" is an always-true base that other conditions are appended to; channel classes
        // already chosen in the order scope are excluded.
        QFilter qf = new QFilter("1", QCP.equals, 1);
        Set<Long> socids = getExistsOrdChannel("channelclass");
        if (!socids.isEmpty()) {
            qf = qf.and(new QFilter("id", QCP.not_in, socids));
        }
        return qf;
    }

    /**
     * 销售范围-客户过滤
     */
    private QFilter filterCustomer(int row) {
        // Customers can be picked only once the sale scope has rows; otherwise the "1 = 0" filter
        // shows an empty list.
        DynamicObjectCollection sales = this.getModel().getEntryEntity("salescopeentry");
        if (null == sales || sales.size() == 0) {
            QFilter q = new QFilter("1", QCP.equals, 0);
            return q;
        } else {
            QFilter q = new QFilter("1", QCP.equals, 1);
            // Otherwise only customers with status "C" and enabled are listed.
            q = q.and("status", QCP.equals, "C").and("enable", QCP.equals, "1");
            return q;
        }
    }

    /**
     * 销售范围-销售渠道过滤
     */
    private QFilter filterSaleChannel(int row) {
        // Without a header organization no sale channel is offered.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (null == org) {
            QFilter q = new QFilter("1", QCP.equals, 0);
            return q;
        }
        QFilter q = new QFilter("1", QCP.equals, 1);

        // Only channels with an enabled authorization for the header organization are offered,
        // e.g. authorizations for channels 5 and 7 limit the list to those two ids, which must
        // also be enabled.
        DynamicObject[] relates = BusinessDataServiceHelper.load(OCDBD_CHANNEL_AUTHORIZE,
                "salechannel", new QFilter("saleorg.id", QCP.equals,
                        org.get("id")).and("enable",
                        QCP.equals, "1").toArray());

        LinkedList<Object> ids = new LinkedList<>();
        for (DynamicObject obj : relates) {
            DynamicObject salechannel = obj.getDynamicObject("salechannel");
            if (null != salechannel) {
                ids.add(DynamicObjectUtils.getPkValue(salechannel));
            }
        }
        q = q.and(new QFilter("id", QCP.in, ids)).and("enable", QCP.equals, "1");
        return q;
    }

    /**
     * 订货范围-订货渠道过滤
     * <p>
     * 1.按销售范围中的销售渠道/销售组织查询渠道授权关系，取对应的订货渠道；
     * 2.过滤掉已经选择的订货渠道。
     */
    private QFilter filterOrderChannel(int row) {
        // Order channels can be picked only after sale scope rows exist.
        DynamicObjectCollection orgs = this.getModel().getEntryEntity("salescopeentry");
        if (null == orgs || orgs.size() == 0) {
            QFilter q = new QFilter("1", QCP.equals, 0);
            return q;
        }
        //收集已经选择的销售组织和销售渠道
        QFilter q = new QFilter("1", QCP.equals, 1);
        // Sale organization ids and sale channel ids from the sale scope are collected into one
        // list; a scope with neither gives an empty list.
        ArrayList<Object> orgids = new ArrayList<>();
        for (DynamicObject obj : orgs) {
            DynamicObject saleorg = obj.getDynamicObject("saleorg");
            DynamicObject salechannel = obj.getDynamicObject("salechannel");
            if (null != saleorg) {
                orgids.add(DynamicObjectUtils.getPkValue(saleorg));
            }
            if (null != salechannel) {
                orgids.add(DynamicObjectUtils.getPkValue(salechannel));
            }
        }
        if (orgids.isEmpty()) {
            return new QFilter("1", QCP.equals, 0);
        }
        //查询销售组织/销售渠道-订货渠道关联表
        String proLink = ((DynamicObject) this.getModel().getValue("promotetype")).getString("promlink");
        DynamicObject[] relates = null;
        List<DynamicObject> relateList = null;
        // Channel-to-channel links look up authorizations by sale channel with supply relation
        // "B"; other links look them up by sale organization with relation "A".
        if (proLink.equalsIgnoreCase(CHANNELTOCHANNEL)) {
            relates = BusinessDataServiceHelper.load(OCDBD_CHANNEL_AUTHORIZE, "orderchannel,salechannel,saleorg",
                    new QFilter("salechannel.id", QCP.in, orgids.toArray()).and("enable", QCP.equals, "1").and("supplyrelation", QCP.equals, "B").toArray());
            relateList = new ArrayList<>(Arrays.asList(relates)).stream().filter(a -> a.get("salechannel") != null).collect(Collectors.toList());
        } else {

            relates = BusinessDataServiceHelper.load(OCDBD_CHANNEL_AUTHORIZE, "orderchannel,salechannel,saleorg",
                    new QFilter("saleorg.id", QCP.in, orgids.toArray()).and("enable", QCP.equals, "1").and("supplyrelation", QCP.equals, "A").toArray());
            relateList = new ArrayList<>(Arrays.asList(relates)).stream().filter(a -> a.get("saleorg") != null).collect(Collectors.toList());
        }

        //订货渠道取值
        Set<Long> socids = getExistsOrdChannel("orderchannel");

        LinkedList<Object> ids = new LinkedList<>();
        for (DynamicObject obj : relateList) {
            DynamicObject orderchannel = obj.getDynamicObject("orderchannel");
            long tempoid = DynamicObjectUtils.getPkValue(orderchannel);
            if (null != orderchannel && !socids.contains(tempoid)) {
                ids.add(tempoid);
            }
        }
        // When no channel remains, the "1 = 0" filter yields an empty list.
        if (!ids.isEmpty()) {
            q = q.and(new QFilter("id", QCP.in, ids)).and("enable", QCP.equals, "1");
        } else {
            q = new QFilter("1", QCP.equals, 0);
        }
        return q;
    }

    /**
     * 获取订货范围中已选择的对象ID
     *
     * @param propName 订货范围中的字段
     */
    private Set<Long> getExistsOrdChannel(String propName) {
        // Collects ids of the given column over all order scope rows, skipping empty cells; an
        // empty scope gives an empty set.
        DynamicObjectCollection coll = getModel().getDataEntity(true).getDynamicObjectCollection("orderscopeentry");
        Set<Long> ids = new HashSet<>();
        if (null == coll || coll.isEmpty()) {
            return ids;
        }
        for (DynamicObject obj : coll) {
            DynamicObject oc = obj.getDynamicObject(propName);
            if (oc != null) {
                ids.add(DynamicObjectUtils.getPkValue(oc));
            }
        }

        return ids;
    }

    /**
     * 促销策略过滤：
     * 取选择的促销类型上的策略，且已审核的
     */
    private QFilter filterProstrategy(int row) {

        // With a promotion type, only strategies it lists and with status "C" are offered; without
        // one, every strategy is offered.
        QFilter q1 = new QFilter("1", QCP.equals, 1);
        DynamicObject promotetype = (DynamicObject) this.getModel().getValue("promotetype");
        if (null != promotetype) {
            DynamicObjectCollection dc = promotetype.getDynamicObjectCollection("promstrategy");
            LinkedList<Object> nums = new LinkedList<>();
            for (DynamicObject dobj : dc) {
                nums.add(dobj.getDynamicObject(1).get("number"));
            }
            q1 = q1.and(new QFilter("number", QCP.in, nums)).and(new QFilter("status", QCP.equals, "C"));
        }
        return q1;
    }

    /**
     * 销售组织过滤：已审核的
     */
    private QFilter filterSaleOrg(int row) {

        // The header organization must be set, as its id is read directly; with an id only records
        // with status "C" are listed.
        QFilter q1 = new QFilter("1", QCP.equals, 1);
        DynamicObject creategroup = (DynamicObject) this.getModel().getValue("org");
        Object orgid = creategroup.get("id");
        if (null != orgid) {
            q1 = q1.and(new QFilter("status", QCP.equals, "C"));
        }
        return q1;
    }

    /**
     * 目标品项过滤
     * 目标商品也使用此方法过滤
     */
    private QFilter filterItemAndMaterial(int row) {
        // Item and material lookups share this filter: without a header organization nothing is
        // offered, otherwise only records with status "C" that are enabled.
        QFilter q1 = new QFilter("1", QCP.equals, 1);
        DynamicObject creategroup = (DynamicObject) this.getModel().getValue("org");
        if (null == creategroup) {
            QFilter q = new QFilter("1", QCP.equals, 0);
            return q;
        }
        Object orgid = creategroup.get("id");
        if (null != orgid) {
            q1 = q1.and(new QFilter("status", QCP.equals, "C").and(new QFilter("enable", QCP.equals, "1")));
        }
        return q1;
    }

    /**
     * 赠品组号过滤：
     * <p>
     * 主产品行取P开头的组号，
     * 赠品行取G开头的组号
     */
    private QFilter filterGroup(int row) {
        // Main rows may pick only gift-group numbers starting with "P", gift rows only those
        // starting with "G"; a row without a type is unrestricted.
        QFilter q1 = new QFilter("1", QCP.equals, 1);
        Object rowtype = this.getModel().getValue("rowtype", row);
        if (null != rowtype && rowtype.equals(MAIN_ROW)) {
            q1 = q1.and(new QFilter("number", QCP.like, "P%"));
        } else if (null != rowtype && rowtype.equals(GIFT_ROW)) {
            q1 = q1.and(new QFilter("number", QCP.like, "G%"));
        }
        return q1;
    }

    /**
     * A new bill starts with empty entries, today's validity range and the entry row buttons
     * disabled until a promotion type is chosen.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //清空页面上的数据
        this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();
        this.getModel().getDataEntity(true).getDynamicObjectCollection("orderscopeentry").clear();
        this.getModel().getDataEntity(true).getDynamicObjectCollection("salescopeentry").clear();
        this.getModel().getDataEntity(true).getDynamicObjectCollection("exceptionentry").clear();


        //默认有效期为当天
        long current = System.currentTimeMillis();
        // Local midnight: adding the raw offset gives local time, integer division floors it to
        // whole days, and subtracting the offset returns the instant; e.g. at UTC+8 the offset is
        // 28,800,000 ms. Daylight saving is not included.
        long zero = (current + TimeZone.getDefault().getRawOffset()) / (1000 * 3600 * 24) * (1000 * 3600 * 24) - TimeZone.getDefault().getRawOffset();
        // End of the same day: midnight plus 86,400,000 ms minus 1,000 ms, i.e. 23:59:59.
        long twelve = zero + 24 * 60 * 60 * 1000 - 1000;
        this.getModel().setValue("effectivedate", new Date(zero));
        this.getModel().setValue("expirationdate", new Date(twelve));

        // Rule row buttons stay disabled until a promotion type is selected, which enables them in
        // rulesByPromotionType.
        getView().setEnable(false, entryops);
    }

    /**
     * Reapplies the promotion type's visibility and lock rules when data is bound, since setEnable
     * and setVisible states are not restored with the data.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject promotetype = (DynamicObject) this.getModel().getValue("promotetype");
        DynamicObject page = this.getModel().getDataEntity();

        // A bill whose primary key is 0 has not been saved yet, so it gets today's validity range
        // again.
        if (DynamicObjectUtils.getPkValue(page) == 0) {
            //默认有效期一天
            long current = System.currentTimeMillis();
            long zero = (current + TimeZone.getDefault().getRawOffset()) / (1000 * 3600 * 24) * (1000 * 3600 * 24) - TimeZone.getDefault().getRawOffset();
            long twelve = zero + 24 * 60 * 60 * 1000 - 1000;
            this.getModel().setValue("effectivedate", new Date(zero));
            this.getModel().setValue("expirationdate", new Date(twelve));
        }

        if (promotetype == null) {
            return;
        }

        if (promotetype.getString("promlink") != null) {
            String promlink = promotetype.getString("promlink");
            String ladderType = promotetype.getString("laddertype");
            DynamicObject promoteObject = promotetype.getDynamicObject("promobject");
            // The ladder type must be set whenever the link is, as it is compared directly here.
            if (ladderType.equalsIgnoreCase(NOLADDER)) {
                getView().setVisible(false, new String[]{"addladderrow"});
            }
            DynamicObjectCollection prostrategis = promotetype.getDynamicObjectCollection("promstrategy");
            Map<String, List<DynamicObject>> strategisMap = prostrategis.stream().collect(Collectors.groupingBy(a -> a.getDynamicObject(1).getString("number")));
            if (!strategisMap.containsKey(ZDPZS_STRATEGY)) {
                getView().setVisible(false, new String[]{"addgiftrow"});
            }
            // The strategy column on main rows is editable only when the type offers more than one
            // strategy.
            boolean isHaveMutiple = prostrategis.size() > 1;
            // Only the hiding part of the link rules is applied here; required flags and enabling
            // are not changed on bind.
            switch (promlink) {
                case "A":
                    getView().setVisible(false, new String[]{"materialmodule", "saleorg", "customer", "customerclass", "excmaterialmodule", "exceptionmaterial", "materialgroupnumber", "materialnumber", "excmaterialnumber"});
                    break;
                case "B":
                    getView().setVisible(false, new String[]{"itemmodule", "salechannel", "orderchannel", "channelclass", "excitemmodule", "exceptionitem", "itemclassnumber", "itemnumber", "excitemnumber"});
                    break;
                case "C":
                    getView().setVisible(false, new String[]{"materialmodule", "salechannel", "customer", "customerclass", "excmaterialmodule", "exceptionmaterial", "materialgroupnumber", "materialnumber", "excmaterialnumber"});
                    break;
                default:
                    break;
            }

            DynamicObjectCollection entrys =
                    OcdpmPromotePolicyHelper.queryFilterRulesSetting(promotetype.getLong("id"));

            // The same per-field rules as in rulesByPromotionType are applied to the rule grid.
            EntryGrid grid = this.getView().getControl("entryentity");

            //每条都要单独设置:必填和显示状态
            for (DynamicObject obj : entrys) {
                String key = obj.getString("fieldkey");
                String name = obj.getString("fieldname");
                if (obj.getBoolean("require") == true) {
                    grid.setColumnProperty(key, "header", new LocaleString(name + "*"));
                }
                boolean ishide = obj.getBoolean("ishide");
                if (obj.getBoolean("ishide") == false) {
                    getView().setVisible(false, new String[]{key});
                }
                if (obj.getBoolean("isedit") == false) {
                    getView().setEnable(false, new String[]{key});
                }
                if (key.equalsIgnoreCase("item") && ishide == false) {
                    getView().setVisible(false, new String[]{"itemmodule", "itemnumber"});
                    continue;
                }
                if (key.equalsIgnoreCase("material") && ishide == false) {
                    getView().setVisible(false, new String[]{"materialmodule", "materialnumber"});
                    continue;
                }
                if (key.equalsIgnoreCase("itemclass") && ishide == false) {
                    getView().setVisible(false, new String[]{"itemclassnumber"});
                    continue;
                }
                if (key.equalsIgnoreCase("materialgroup") && ishide == false) {
                    getView().setVisible(false, new String[]{"materialgroupnumber"});
                    continue;
                }
            }

            //按行类型、促销对象和促销策略处理每行促销规则字段的锁定状态
            DynamicObjectCollection rules = getModel().getEntryEntity("entryentity");

            // Row-level locks are applied by row type and promotion object; the loop stops at the
            // first row without a row type, leaving later rows unprocessed.
            for (DynamicObject row : rules) {
                String rowType = row.getString("rowtype");
                if (rowType == null) {
                    return;
                }
                int index = row.getInt("seq") - 1;
                // Gift rows get the same blanket lock as in rowGiftDoing.
                if (GIFT_ROW.equalsIgnoreCase(rowType)) {
                    getView().setEnable(false, index, giftUnableFields);
                } else if (MAIN_ROW.equalsIgnoreCase(rowType)) {
                    //促销对象为任一产品组合、单品或整单时，赠品组号不可编辑
                    if (null != promoteObject &&
                            (promoteObject.getString("number").equalsIgnoreCase(RYCPZH_OBJECT)
                                    || DP_OBJECT.equalsIgnoreCase(promoteObject.getString("number"))
                                    || ZD_OBJECT.equalsIgnoreCase(promoteObject.getString("number")))) {
                        getView().setEnable(false, index, new String[]{"pggroupno"});
                    }
                    //整单时主产品行的商品相关字段不可编辑
                    if (null != promoteObject && ZD_OBJECT.equalsIgnoreCase(promoteObject.getString("number"))) {
                        getView().setEnable(false, index, new String[]{"item", "itemclass", "material", "materialgroup", "auxpty", "unit"});
                    }
                    // Main rows of a single-strategy type cannot change their strategy.
                    this.getView().setEnable(isHaveMutiple, index, new String[]{"prostrategy"});
                }
                // Strategy columns are locked and cleared on every processed row, gift rows
                // included, according to its selected strategies.
                this.promoteStrategyControl(index);
            }
        }
    }

    /**
     * 商品分类/物料分组至少有一个有值时，清空单位和辅助属性并锁定
     * （促销对象为单品/任一产品组合时单位仍可编辑）；
     * 均未填写时，单位和辅助属性可编辑。
     *
     * @param index 行索引
     */
    private void changedMaterialGroupOrItemClass(int index) {
        // Product class or group narrows a rule to many products, so a specific unit and aux
        // property no longer apply.
        DynamicObject itemclass = (DynamicObject) this.getModel().getValue("itemclass", index);
        DynamicObject materialgroup = (DynamicObject) this.getModel().getValue("materialgroup", index);
        if (null == itemclass && null == materialgroup) {
            // With both cleared, unit and aux property are opened again; the unit is also emptied
            // for single-item and any-combination objects.
            if (isEnableUnit()) {
                this.getModel().setValue("unit", null, index);
            }
            getView().setEnable(Boolean.TRUE, index, new String[]{"unit", "auxpty"});
        } else {
            // With either set, unit and aux property are emptied; single-item and any-combination
            // objects keep the unit editable, other objects lock both.
            this.getModel().setValue("unit", null, index);
            this.getModel().setValue("auxpty", null, index);
            if (isEnableUnit()) {
                getView().setEnable(false, index, new String[]{"auxpty"});
            } else {
                getView().setEnable(Boolean.FALSE, index, new String[]{"unit", "auxpty"});
            }
        }

    }

    /**
     * True only for single-item and any-combination promotion objects; false without a promotion
     * type or object.
     */
    private boolean isEnableUnit() {
        DynamicObject promoteType = (DynamicObject) getModel().getValue("promotetype");
        DynamicObject promobject = promoteType == null ? null : promoteType.getDynamicObject("promobject");
        boolean needEnable = (promobject != null &&
                (DP_OBJECT.equalsIgnoreCase(promobject.getString("number")) ||
                        RYCPZH_OBJECT.equalsIgnoreCase(promobject.getString("number"))));
        return needEnable;
    }

}
