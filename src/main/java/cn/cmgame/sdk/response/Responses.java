/*
 * Gathers the element names used when reading server responses: the root tag, status, result,
 * session id, paging fields, message, transaction id and a few more. Keys is a non-static inner
 * class holding only compile-time constants, so callers use Responses.Keys.NAME without creating
 * any instance.
 */
package cn.cmgame.sdk.response;

public class Responses {

    public class Keys {
        /**
         * 根节点
         */
        public static final String TAG    = "response";

        /**
         * 服务端返回状态
         */
        public static final String STATUS = "status";

        /**
         * 服务器返回用户相关信息
         */
        public static final String RESULT = "result";

        /**
         * 用户会话
         */
        public static final String SESSION_ID = "sessionid";

        /**
         * 分页的总页码
         */
        public static final String PAGE_COUNT = "pagecount";

        /**
         * 分页的当前页码
         */
        public static final String CURRENT_PAGE = "currentpage";

        /**
         * 协议编号
         */
        public static final String DICECODE = "dicecode";

        /**
         * 红包定时提醒
         */
        public static final String HRET = "hret";

        /**
         * 提示消息
         */
        public static final String MESSAGE = "message";

        /**
         * 交易流水号
         */
        public static final String TRANSACTION_ID = "transactionid" ;

        /**
         * 游客的密码
         */
        public static final String NEED_PW = "needpw";

    }

}
