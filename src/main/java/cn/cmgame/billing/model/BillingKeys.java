/*
 * Holds string keys for billing response data, grouped into nested classes, and most groups pair a
 * TAG constant with the field keys that belong to it. Every constant is a static final String set
 * from a literal, which makes it a compile-time constant that Java copies into each class reading
 * it; a changed value only reaches those classes after they are recompiled. The same string often
 * appears in several groups, and sometimes twice in one group, so a value alone cannot tell which
 * group or name it came from. Values are mostly lower case, but some keep mixed case, underscores
 * or hyphens, and Java string equality is case-sensitive.
 */
package cn.cmgame.billing.model;

import cn.cmgame.sdk.response.Responses;

public class BillingKeys extends Responses {
    /**
     * Inner, non-static class used only as a namespace: its fields are read as
     * BillingKeys.ConfigRspFields.KEY without an instance, and before Java 16 an inner class may
     * declare a static field only if, like these, it is a constant. VALUE holds "cfg", not
     * "value", so go by the string and not the name.
     */
    public class ConfigRspFields {
        public static final String TAG = "configrsp";
        public static final String cfgs = "cfgs";
        public static final String KEY = "key";
        public static final String VALUE = "cfg";
        /**
         * gerRules and gerRule differ only by the trailing s, the same plural-then-singular
         * pairing used for spkRules/spkRule and sRules/sRule below.
         */
        public static final String gerRules ="gerrules";
        public static final String gerRule = "gerrule";
    }
    /**
     * No TAG here; the keys come in list/item pairs (spkRules and spkRule, sRules and sRule), and
     * spkr is a separate key that is a prefix of both spkr values.
     */
    public class SpkRuleFields{
        public static final String spkRule = "spkrule";
        public static final String pkgId = "pkgid";
        public static final String scr = "scr";
        public static final String chpId = "chpid";
        public static final String sLeve = "sleve";
        public static final String rsp = "rsp";
        public static final String sRules = "srules";
        public static final String cPolicy = "cpolicy";
        public static final String sRule = "srule";
        public static final String spkRules = "spkrules";
        public static final String spkr ="spkr";
    }

    /**
     * TAG keeps its capital C, and gameShare holds the same value as GameShareFields.TAG, so one
     * string serves both groups.
     */
    public class SwitchConfigFields{
        public static final String TAG = "switchConfig";
        public static final String gameShare = "gameShare";
    }

    /**
     * Only one key, with no TAG.
     */
    public class ClientVoucherFields{
        public static final String clientVoucher = "clientvoucher";
    }

    /**
     * gameId is "gameId" with a capital I; since Java string equality is case-sensitive it is a
     * different key from "gameid" in GameDetailFields.ID and SubscribeAuthFields.gameId.
     */
    public class GameShareFields{
        public static final String TAG = "gameShare";
        public static final String NAME = "name";
        public static final String logo = "logo";
        public static final String gameId = "gameId";
        public static final String gameDetailUrl = "gameDetailUrl";
        public static final String shareContent = "shareContent";
    }

    /**
     * TAG is declared last here; its value "limitMoneyList" is mixed case while localTime is all
     * lower case as "localtime", so each value has to be used with its exact case.
     */
    public class LimitMoneyFields{
        public static final String limitType = "limitType";
        public static final String limitMone = "limitMone";
        public static final String localTime = "localtime";
        public static final String limitCycle = "limitCycle";
        public static final String limitNum = "limitNum";
        public static final String TAG = "limitMoneyList";
    }

    /**
     * ID and NAME hold "consumercode" and "consumername"; policy and isUpdated repeat the values
     * in PackageFields, and isUpdated keeps its capital U.
     */
    public class ConsumerCodeFields {
        public static final String TAG = "consumercodeinfo";
        public static final String ID = "consumercode";
        public static final String NAME = "consumername";
        public static final String price = "price";
        public static final String policy = "policy";
        public static final String isUpdated = "isUpdated";
    }

    /**
     * A single mixed-case key, "restrictNum", with no TAG.
     */
    public class RestrictFields {
        public static final String restrictNum = "restrictNum";
    }

    /**
     * Holds three list keys that differ only in their prefix: webactivitylist, newactivitylist and
     * activitylist; NAME is the plain "name" also used by GameShareFields and TrafficFields, and
     * URL is the same "url" as GameDetailFields.URL.
     */
    public class ActivityFields {
        public static final String TAG = "activity";
        public static final String NAME = "name";
        public static final String webActivityList = "webactivitylist";
        public static final String URL = "url";
        public static final String button = "button";
        public static final String newActivityList = "newactivitylist";
        public static final String activityList = "activitylist";
        public static final String orderNum = "ordernum";
        public static final String icon = "icon";
        public static final String event = "event";
        public static final String eventType = "eventtype";
    }

    /**
     * propsUseInfoList is the only camel-cased name here; its value, like the others, is all lower
     * case.
     */
    public class ContentFields {
        public static final String TAG = "contentinfo";
        public static final String ID = "contentid";
        public static final String NAME = "contentname";
        public static final String propsUseInfoList = "propsuseinfolist";
    }

    /**
     * START_DATE and endDate differ in naming style but both values are lower case; packageInfo
     * equals PackageInfoFields.TAG and PackageFields.TAG, and ID equals
     * PackageCampaignFields.campId.
     */
    public class CampaignFields {
        public static final String TAG = "campaigninfo";
        public static final String ID = "campid";
        public static final String NAME = "campname";
        public static final String START_DATE = "startdate";
        public static final String endDate = "enddate";
        public static final String campaignUsageRecord = "campaignusagerecord";
        public static final String packageInfo = "packageinfo";
        public static final String contentList = "contentlist";
    }

    /**
     * No TAG; the props keys from propsId to remainEquityValue hold exactly the same strings as
     * their namesakes in CircularFields, and campId, campName, START_DATE and endDate match the
     * values in CampaignFields.
     */
    public class PackageCampaignFields{
        public static final String campId = "campid";
        public static final String PACKAGE_NAME = "packagename";
        public static final String START_DATE = "startdate";
        public static final String packageInfo = "packageinfo";
        public static final String packagePrice = "packageprice";
        public static final String packageType = "packagetype";
        public static final String isSubscribed = "issubscribed";
        public static final String packageId = "packageid";
        public static final String propsId = "propsid";
        public static final String propsName = "propsname";
        public static final String equityType = "equitytype";
        public static final String equityValue = "equityvalue";
        public static final String freeUsageType = "freeusagetype";
        public static final String remainEquityValue = "remainequityvalue";
        public static final String propsInfoList = "propsinfolist";
        public static final String campName = "campname";
        public static final String isCouponed = "iscouponed";
        public static final String campaignInfoList = "campaigninfolist";
        public static final String propRightPkg = "proprightpkg";
        public static final String endDate = "enddate";
    }

    /**
     * Each value here also appears in PackageFields, some under another name: packageId matches
     * ID, packageType matches TYPE, isSubscribed matches STATE and PACKAGE_NAME matches NAME,
     * while TAG, packagePrice and packageDesc keep the same names.
     */
    public class PackageInfoFields{
        public static final String TAG = "packageinfo";
        public static final String packageId = "packageid";
        public static final String packageType = "packagetype";
        public static final String isSubscribed = "issubscribed";
        public static final String PACKAGE_NAME = "packagename";
        public static final String packagePrice = "packageprice";
        public static final String packageDesc = "packagedesc";
    }

    /**
     * No TAG; total is the same string as TrafficFields.total and RecommendGameFields.total, so it
     * cannot mark which group a value belongs to.
     */
    public class BalanceFields{
        public static final String total = "total";
        public static final String present = "present";
        public static final String thirdPart = "thirdpart";
        public static final String deposit = "deposit";
    }

    /**
     * packageId, PACKAGE_NAME and packageDesc repeat the package keys of PackageInfoFields, while
     * subStatus, isPush and timeInterval are found only here.
     */
    public class GamePlayerListFields{
        public static final String TAG = "gameplayerlist";
        public static final String packageId = "packageid";
        public static final String PACKAGE_NAME = "packagename";
        public static final String packageDesc = "packagedesc";
        public static final String subStatus = "substatus";
        public static final String isPush = "ispush";
        public static final String timeInterval = "timeinterval";
        public static final String item = "item";
    }

    /**
     * NAME is "accountname", the same as LoginFields.NAME, and pwdPay equals
     * UserInfoFields.pwdPay; accountList and accountInfoList are separate keys.
     */
    public class AccountFields {
        public static final String TAG = "account";
        public static final String NAME = "accountname";
        public static final String TYPE = "accounttype";
        public static final String description = "description";
        public static final String pwdPay = "pwdpay";
        public static final String accountListResponse= "accountlistresponse";
        public static final String accountList = "accountlist";
        public static final String accountInfoList = "accountinfolist";
        public static final String findPwdWayResponse = "findpwdwayresponse";
    }

    public class LoginFields {
        public static final String TAG = "loginresponse";
        public static final String NAME = "accountname";
    }

    /**
     * ID holds "identityid" and UID holds "uid", so the two are different keys; loginTime keeps
     * mixed case, and subscribeState5 and sub05Member use underscores and digits, unlike the rest
     * of this group.
     */
    public class UserInfoFields {
        public static final String TAG = "userinfo";
        public static final String ID = "identityid";
        public static final String UID = "uid";
        public static final String NAME = "name";
        public static final String nickname = "nickname";
        public static final String tel = "tel";
        public static final String POINT = "point";
        public static final String avatar = "avatar";
        public static final String registerMode = "registermode";
        public static final String pwdPay = "pwdpay";
        public static final String isBlackUser = "isblackuser";
        public static final String updateTime = "updatetime";
        public static final String gamePlayer = "gameplayer";
        public static final String specialUserLevel = "specialuserlevel";
        public static final String ub = "ub";
        public static final String loginTime = "loginTime";
        public static final String subscribeState5 = "subscribe_state_5";
        public static final String sub05Member = "sub_0_5_member";
    }

    /**
     * No TAG. promotionCode and promotionId both hold "promotionid", and discountCode and
     * discountId both hold "discountid", so either name of a pair reads the same key; changing one
     * constant of a pair would split them.
     */
    public class DiscountFields {
        public static final String promotionCode = "promotionid";
        public static final String promotionType = "promotiontype";
        public static final String promotionName = "promotionname";
        public static final String START_TIME = "starttime";
        public static final String endTime = "endtime";
        public static final String discountInfo = "discountinfo";
        public static final String lowestDiscountResponse = "lowestdiscountresponse";
        public static final String promotionId = "promotionid";
        public static final String isDoubleDiscount = "isdoublediscount";
        public static final String discountCode = "discountid";
        public static final String discountType = "discounttype";
        public static final String discountPeriod = "discountperiod";
        public static final String discountRate = "discountrate";
        public static final String advicePrice = "adviceprice";
        public static final String discountId = "discountid";
        public static final String promotionInfo = "promotioninfo";
    }

    /**
     * ID and uid both hold "uid"; subscribePkgList and subscribablePkgList are distinct keys whose
     * values differ only in the middle; gameId is the lower-case "gameid", unlike
     * GameShareFields.gameId.
     */
    public class SubscribeAuthFields {
        public static final String TAG = "subscribeauthresponse";
        public static final String ID = "uid";
        public static final String uid = "uid";
        public static final String PACKAGE_NAME = "packagename";
        public static final String packageId = "packageid";
        public static final String packageType = "packagetype";
        public static final String subscribePkgList = "subscribepkglist";
        public static final String subscribablePkgList ="subscribablepkglist";
        public static final String packagePrice = "packageprice";
        public static final String packageDesc = "packagedesc";
        public static final String isSubscribed = "issubscribed";
        public static final String gameId = "gameid";
        public static final String availableTimes = "availabletimes";
    }

    /**
     * Values here mix styles: gameType, cpName, gameCpName, customerServiceTel and
     * consumerCodeList are camel case, safe_level, package_safe_level, charge_policy and
     * package_subscribe_policy use underscores, and the rest are lower case.
     */
    public class GameInfoFields {
        public static final String TAG = "gameinfo";
        public static final String NAME = "gamename";
        public static final String TYPE = "gameType";
        public static final String payConfirm = "payconfirm";
        public static final String packer = "packer";
        public static final String cpName = "cpName";
        public static final String gameCpName = "gameCpName";
        public static final String customerServiceTel = "customerServiceTel";
        public static final String safeLevel = "safe_level";
        public static final String packageSafeLevel = "package_safe_level";
        public static final String consumerCodeList = "consumerCodeList";
        public static final String chargePolicy = "charge_policy";
        public static final String packageSubscribePolicy = "package_subscribe_policy";
        public static final String isForceGetSession = "isforcegetsession";
    }

    /**
     * STATE holds "issubscribed", the key other groups call isSubscribed; policy and isUpdated
     * repeat the values in ConsumerCodeFields.
     */
    public class PackageFields {
        public static final String TAG = "packageinfo";
        public static final String ID = "packageid";
        public static final String TYPE = "packagetype";
        public static final String NAME = "packagename";
        public static final String STATE = "issubscribed";
        public static final String packagePrice = "packageprice";
        public static final String packageDesc = "packagedesc";
        public static final String confirmContent = "confirmcontent";
        public static final String policy = "policy";
        public static final String isUpdated = "isUpdated";
    }

    /**
     * The largest group; userInfo holds the same "userinfo" as UserInfoFields.TAG, and total,
     * NAME, price and icon reuse strings found in other groups.
     */
    public class TrafficFields {
        public static final String TAG = "traffic";
        public static final String TITLE = "title";
        public static final String NAME = "name";
        public static final String SERVICE = "service";
        public static final String price = "price";
        public static final String content = "content";
        public static final String icon = "icon";
        public static final String balance = "balance";
        public static final String total = "total";
        public static final String tips = "tips";
        public static final String brandNum = "brandnum";
        public static final String cityNum = "citynum";
        /**
         * isOrdered is the only mixed-case value in this group.
         */
        public static final String isOrdered = "isOrdered";
        public static final String usedData = "useddata";
        public static final String month = "month";
        public static final String businessHall = "businesshall";
        public static final String leftData = "leftdata";
        public static final String dataBiz = "databiz";
        /**
         * bizList4g and bizList, like recommendService4g and recommendService, are separate keys:
         * the 4g suffix is part of the string.
         */
        public static final String bizList4g = "bizlist4g";
        public static final String openedBiz = "openedbiz";
        public static final String bizList = "bizlist";
        public static final String bizId = "bizid";
        public static final String bizName = "bizname";
        public static final String state = "state";
        public static final String userInfo = "userinfo";
        public static final String openUserId = "openuserid";
        public static final String userDataPlanResponse = "userdataplanresponse";
        public static final String trafficHistory = "traffichistory";
        public static final String recommendService = "recommendservice";
        public static final String recommendService4g = "recommendservice4g";
        public static final String priceUnit = "priceunit";
    }

    /**
     * tel equals GetClientTelFields.tel and UserInfoFields.tel; only TAG tells the two groups
     * apart.
     */
    public class TokenTelFields{
        public static final String TAG = "tokentelresponse";
        public static final String tel = "tel";
    }

    /**
     * Blank lines split the keys into runs; the props keys match PackageCampaignFields, campInfos
     * and campInfo keep mixed case, and isSubscribe holds "issubscribe", without the d found in
     * isSubscribed elsewhere, so the two are not interchangeable.
     */
    public class CircularFields {
        public static final String TAG = "circularresponse";
        public static final String packageInfo = "packageinfo";
        public static final String packageId = "packageid";
        public static final String packageType = "packagetype";
        public static final String PACKAGE_NAME = "packagename";
        public static final String activityId = "activityid";

        public static final String marketTitle = "markettitle";
        public static final String marketContent = "marketcontent";
        public static final String confirmContent = "confirmcontent";

        public static final String campaignList = "campaignlist";
        public static final String campInfos = "campInfos";
        public static final String campInfo = "campInfo";
        public static final String isSubscribe = "issubscribe";
        public static final String cid = "cid";
        public static final String cName = "cname";
        public static final String endDate = "enddate";

        public static final String packagePrice = "packageprice";
        public static final String packageDesc = "packagedesc";

        public static final String propsId = "propsid";
        public static final String propsName = "propsname";
        public static final String equityType = "equitytype";
        public static final String equityValue = "equityvalue";
        public static final String freeUsageType = "freeusagetype";
        public static final String remainEquityValue = "remainequityvalue";
        public static final String propsList ="propslist";
        public static final String propsInfo ="propsinfo";
        /**
         * promotionInfo equals DiscountFields.promotionInfo; proName, proType and proRate appear
         * only here.
         */
        public static final String promotionInfo = "promotioninfo";
        public static final String START_DATE = "startdate";
        public static final String proName = "proname";
        public static final String proType = "protype";
        public static final String proRate = "prorate";
    }

    /**
     * TYPE holds "noticetype", not "type", and content is the same key as in TrafficFields and
     * CardMarketFields.
     */
    public class MessageFields {
        public static final String TAG = "messageinfo";
        public static final String ID = "id";
        public static final String TITLE = "title";
        public static final String TYPE = "noticetype";
        public static final String messageResponse = "messageresponse";
        public static final String pushMessages = "pushmessages";
        public static final String content = "content";
        public static final String link = "link";
    }

    /**
     * cardMarket keeps its capital M while payCardMarket is all lower case, so the two values
     * differ in case as well as prefix.
     */
    public class CardMarketFields {
        public static final String TAG = "cardmarketresponse";
        public static final String TITLE = "title";
        public static final String rule = "rule";
        public static final String content = "content";
        public static final String cardMarket = "cardMarket";
        public static final String rechargeTitle = "rechargetitle";
        public static final String scope = "scope";
        public static final String payCardMarket = "paycardmarket";
        public static final String cycle = "cycle";
    }

    /**
     * PACKAGE_NAME holds "packagename", the same string the package groups use.
     */
    public class SmsInterceptorFields {
        public static final String TAG = "smsinterceptorconflist";
        public static final String PACKAGE_NAME = "packagename";
        public static final String VERSION = "version";
        public static final String STATUS = "status";
    }

    /**
     * URL and updateFlag hold the same strings as in UpdateVersionFields, but VERSION here is
     * "currentversion" and there "currentversioncode", so the version keys are not shared.
     */
    public class SdkUpdateFields {
        public static final String TAG = "sdkupdateresponse";
        public static final String URL = "updateurl";
        public static final String NAME = "filename";
        public static final String VERSION = "currentversion";
        public static final String updateFlag = "updateflag";
    }

    /**
     * URL holds "downloadurl", distinct from the "url" of GameDetailFields and ActivityFields.
     */
    public class GameDownloadFields {
        public static final String TAG = "gamedownloadresponse";
        public static final String URL = "downloadurl";
    }

    /**
     * ID is the lower-case "gameid", gameList equals RecommendGameFields.gameList, and screenshots
     * and img are separate keys.
     */
    public class GameDetailFields {
        public static final String TAG = "gamedetail";
        public static final String ID = "gameid";
        public static final String NAME = "name";
        public static final String logo = "logo";
        public static final String URL = "url";
        public static final String gameList = "gamelist";
        public static final String CATEGORY = "category";
        public static final String rank = "rank";
        public static final String cpName = "cpname";
        public static final String fileSize = "filesize";
        public static final String downloadTimes = "downloadtimes";
        public static final String description = "description";
        public static final String screenshots = "screenshots";
        public static final String img = "img";
        public static final String TYPE = "type";
    }

    /**
     * total also appears in BalanceFields and TrafficFields.
     */
    public class RecommendGameFields {
        public static final String TAG = "recommendgamelistresponse";
        public static final String total = "total";
        public static final String gameList = "gamelist";
        public static final String recommendGameInfoResponse = "recommendgameinforesponse";
    }

    /**
     * imsiKey holds "mIMSI", a mixed-case value unlike the lower-case TAG and tokenExpiredTime
     * keys of this group.
     */
    public class UserTokenFields {
        public static final String TAG = "usertoken";
        public static final String tokenExpiredTime = "tokenexpiredtime";
        public static final String imsiKey = "mIMSI";
    }

    /**
     * Same tel key as TokenTelFields; only TAG differs.
     */
    public class GetClientTelFields {
        public static final String TAG = "getclienttelresponse";
        public static final String tel = "tel";
    }

    /**
     * A TAG plus one key, specialchannel.
     */
    public class ConfigExtendFields {
        public static final String TAG = "configextend";
        public static final String specialChannel = "specialchannel";
    }

    /**
     * Values use hyphens, which Java identifiers cannot hold, so each constant name is a
     * camel-case or upper-case spelling; URL holds "usr-buy-url" and sits beside
     * usrBuySecurityUrl.
     */
    public class ResourceFields {
        public static final String TAG = "resource";
        public static final String usrTbCpId = "usr-tb-cpid";  // cp id
        public static final String usrTbChId = "usr-tb-chid";
        public static final String usrTbCid = "usr-tb-cid";
        public static final String usrTvPkgId = "usr-tv-pkgid"; // 包id
        public static final String usrBuySmsCode = "usr-buy-smscode";
        public static final String URL = "usr-buy-url";
        public static final String usrBuySecurityUrl = "usr-buy-security-url";
        public static final String usrTbSpreadChannelId = "usr-tb-spreadchannelid";
    }

    /**
     * depositOption holds the singular "depositoption", while DepositOptionFields.TAG holds the
     * plural "depositoptions"; NAME and VALUE match that group.
     */
    public class RechargeOptionFields {
        public static final String TAG = "rechargeoptions";
        public static final String NAME = "name";
        public static final String VALUE = "value";
        public static final String depositOption = "depositoption";
    }

    /**
     * NAME and VALUE here hold "name" and "value", unlike ConfigRspFields.VALUE, which is "cfg".
     */
    public class DepositOptionFields {
        public static final String TAG = "depositoptions";
        public static final String NAME = "name";
        public static final String VALUE = "value";
    }

    /**
     * URL is "rechargeurl", a key used only here.
     */
    public class CashRechargeFields {
        public static final String TAG = "cashrechargeresponse";
        public static final String URL = "rechargeurl";
    }

    /**
     * URL and updateFlag repeat SdkUpdateFields; VERSION is "currentversioncode".
     */
    public class UpdateVersionFields{
        public static final String TAG = "updateversionresponse";
        public static final String URL = "updateurl";
        public static final String updateFlag = "updateflag";
        public static final String VERSION = "currentversioncode";
    }

}
