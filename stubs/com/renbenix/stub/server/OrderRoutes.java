/*
 * Part of the app server stand-in (see AppServer): service orders, the people they serve with their NFC
 * cards and accounts, care workers, payments (card with password, SMS service code, Alipay recharge) and
 * the shop, with the web pages the order and shop screens open (refund, complaint, scan-to-pay, the store).
 * Everything is kept in memory and computed from what the screens send. Alipay never answers here: a
 * recharge stays unpaid until alipayNotify (what Alipay's notification would do) is called by a test.
 */
package com.renbenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrderRoutes {

    // retCodes the order and payment screens read.
    static final int CARD_INVALID = 16, INSUFFICIENT = 17, STATE_CHANGED = 17, PAY_RETRY = 24, NOT_FOUND = 111,
            PARTLY_FAILED = 120, CARD_MISMATCH = 132, NO_CARD_PASSWORD = 141, BAD_CARD_PASSWORD = 151;
    static final int PAGE_SIZE = 10;

    /** A person served (an elder), with the NFC card and the account balance. */
    static class Person {
        long id;
        String name, idNumber, tel, community = "", address = "", photo = "", birth = "";
        int gender = 1, age;
        final List<Long> family = new CopyOnWriteArrayList<Long>();
        String cardInternalId, cardNumber, cardPassword;
        double balance;
        final List<JsonObject> longCareItems = new CopyOnWriteArrayList<JsonObject>();
        final List<JsonObject> packages = new CopyOnWriteArrayList<JsonObject>();
    }

    /** An order; field names as OrderBasicInfoWeb, plus the server's own (staff_id, owner_uid). */
    static class Order {
        long id;
        Long ppl_id;
        String ppl_name, order_no;
        int order_type = 1, order_status = 2, order_level = 1, pay_way = 3, pay_status = 1;
        int dispatch_accept_status, orderDispatchAcceptEnableConfig = 1;
        long product_id;
        String product_name, product_picture = "";
        Double product_price, amount, changed_amount;
        int product_num = 1;
        String change_amount_reason, order_audio_file, order_images_file, order_text, order_note, contact_phone;
        String ppl_address_l1 = "", ppl_address_l2 = "", ppl_address_l3 = "";
        String create_operator_name, create_time_str, service_plan_time_str, service_start_time_str,
                service_completion_time_str, effective_service_duration, undo_reason;
        Integer service_evaluation;
        Boolean afterSaleServiceExpired = false;
        Long complain_id, refund_id;
        int refund_status;
        List<JsonObject> itemList;
        long staff_id, owner_uid;
        transient String refundReason, complaint;
        /** The care worker who named another for a long-care package (PayFragment) and pays it. */
        transient long payer;
    }

    static final Map<Long, Person> people = new ConcurrentHashMap<Long, Person>();
    static final Map<Long, Order> orders = new ConcurrentHashMap<Long, Order>();
    /** Cards issued and not yet bound: internal id -> card number. */
    static final Map<String, String> cardStock = new ConcurrentHashMap<String, String>();
    static final List<JsonObject> products = new CopyOnWriteArrayList<JsonObject>();
    static final Map<Long, String> payCodes = new ConcurrentHashMap<Long, String>();
    /** Alipay recharges: out_trade_no -> {user_id, trans_amount, paid}. */
    static final Map<String, JsonObject> recharges = new ConcurrentHashMap<String, JsonObject>();

    static void install() {
        AppServer.routes.put("/app/user/getorderlist", OrderRoutes::orderList);
        AppServer.routes.put("/app/user/getselforderlist", OrderRoutes::selfOrderList);
        AppServer.routes.put("/app/user/updateorder", OrderRoutes::updateOrder);
        AppServer.routes.put("/app/user/completeorder", OrderRoutes::completeOrder);
        AppServer.routes.put("/app/user/evaluateOrder", OrderRoutes::evaluateOrder);
        AppServer.routes.put("/app/user/queryeordercurrentstatus", OrderRoutes::currentStatus);
        AppServer.routes.put("/app/user/getuserlistbyorderno", OrderRoutes::orderContacts);
        AppServer.routes.put("/app/user/redispatchorder", OrderRoutes::redispatch);
        AppServer.routes.put("/app/user/getavailablestafflist", OrderRoutes::availableStaff);
        AppServer.routes.put("/app/user/longcare/getcareworkerlist", OrderRoutes::careWorkers);
        AppServer.routes.put("/app/user/longcare/getpeoplelongcareplaninfot", OrderRoutes::longCarePlan);
        AppServer.routes.put("/app/user/getPeopleCard", OrderRoutes::peopleCard);
        AppServer.routes.put("/app/user/nfcpeoplecardquery", OrderRoutes::cardDetail);
        AppServer.routes.put("/app/user/nfccardinfoquery", OrderRoutes::cardInfo);
        AppServer.routes.put("/app/user/nfccardbind", OrderRoutes::bindCard);
        AppServer.routes.put("/app/user/payorder", OrderRoutes::payOrder);
        AppServer.routes.put("/app/user/paymentvericoderequest", OrderRoutes::payCode);
        AppServer.routes.put("/app/user/alipaySign", OrderRoutes::alipaySign);
        AppServer.routes.put("/app/user/getFriendPeopleList", OrderRoutes::friendPeople);
        AppServer.routes.put("/app/user/addOrder", OrderRoutes::addOrder);
        AppServer.routes.put("/app/user/getproductlist", OrderRoutes::productList);
        AppServer.routes.put("/app/user/getservicepackagelist", OrderRoutes::packageList);
        AppServer.pages.put("/web/frontH5/", OrderRoutes::h5Page);
        AppServer.pages.put("/store/", OrderRoutes::storePage);
    }

    /** Forgets people, cards, orders, products, codes and recharges. */
    public static void reset() {
        people.clear();
        orders.clear();
        cardStock.clear();
        products.clear();
        payCodes.clear();
        recharges.clear();
    }

    // ---------------------------------------------------------------- test and example-host set-up

    /** Adds a person served; familyUid (or 0) is the family account that sees the person's orders. */
    public static long addPerson(String name, String idNumber, String tel, long familyUid) {
        Person p = new Person();
        p.id = AppServer.ids.incrementAndGet();
        p.name = name;
        p.idNumber = idNumber;
        p.tel = tel;
        if (familyUid > 0) p.family.add(familyUid);
        people.put(p.id, p);
        return p.id;
    }

    /** Issues a blank card (not yet bound to anyone), as the card stock of the service platform. */
    public static void issueCard(String internalId, String cardNumber) {
        cardStock.put(internalId, cardNumber);
    }

    /** Binds a card to a person with a password (null: none set) and an opening balance. */
    public static void bindCard(long personId, String internalId, String cardNumber, String password, double balance) {
        Person p = people.get(personId);
        cardStock.remove(internalId);
        p.cardInternalId = internalId;
        p.cardNumber = cardNumber;
        p.cardPassword = password;
        p.balance = balance;
    }

    public static double balanceOf(long personId) {
        return people.get(personId).balance;
    }

    public static String cardPasswordOf(long personId) {
        return people.get(personId).cardPassword;
    }

    public static void addLongCareItem(long personId, String itemName) {
        JsonObject item = new JsonObject();
        item.addProperty("id", AppServer.ids.incrementAndGet());
        item.addProperty("item_name", itemName);
        people.get(personId).longCareItems.add(item);
    }

    /** A service package the person bought; returns its id (the accept list of /app/user/addOrder uses it). */
    public static long addServicePackage(long personId, String productName, String packageName, double amount) {
        JsonObject pk = new JsonObject();
        long id = AppServer.ids.incrementAndGet();
        pk.addProperty("id", id);
        pk.addProperty("order_no", "P" + id);
        pk.addProperty("product_name", productName);
        pk.addProperty("service_package_name", packageName);
        pk.addProperty("amount", amount);
        people.get(personId).packages.add(pk);
        return id;
    }

    /** A product of the shop and of the order form's goods. */
    public static void addProduct(String id, String name, String price, String parentCatalog, String catalog) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("name", name);
        p.addProperty("nowPrice", price);
        p.addProperty("parentCatalogName", parentCatalog);
        p.addProperty("catalogName", catalog);
        products.add(p);
    }

    /**
     * Places an order for a person, as the platform's dispatcher does: sent (status 2) to the care
     * worker staffUid, not yet accepted, unpaid. orderType 3 is a long-care package, 4 billed by time.
     * ownerUid is the family account that ordered (0: the person's first family account).
     */
    public static long placeOrder(long personId, long ownerUid, long staffUid, String productName, double amount,
                                  int orderType, int payWay) {
        Person p = people.get(personId);
        Order o = new Order();
        o.id = AppServer.ids.incrementAndGet();
        o.order_no = "O" + o.id;
        o.ppl_id = personId;
        o.ppl_name = p.name;
        o.contact_phone = p.tel;
        o.ppl_address_l3 = p.address;
        o.product_name = productName;
        o.product_price = amount;
        o.amount = amount;
        o.order_type = orderType;
        o.pay_way = payWay;
        o.staff_id = staffUid;
        o.owner_uid = ownerUid > 0 ? ownerUid : (p.family.isEmpty() ? 0 : p.family.get(0));
        o.create_operator_name = "platform";
        o.create_time_str = now();
        o.service_plan_time_str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + 86400000L));
        orders.put(o.id, o);
        return o.id;
    }

    /** The order as the client sees it (OrderBasicInfoWeb JSON). */
    public static JsonObject order(long orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : AppServer.gson.toJsonTree(o).getAsJsonObject();
    }

    /** What the platform does when a service was rendered and settled elsewhere: the order is completed. */
    public static void finish(long orderId) {
        Order o = orders.get(orderId);
        o.pay_status = 2;
        complete(o);
    }

    /** What the platform's dispatcher does when it takes an order back: revoked (status 4) with a reason. */
    public static void revoke(long orderId, String reason) {
        Order o = orders.get(orderId);
        o.order_status = 4;
        o.undo_reason = reason;
    }

    public static String lastPayCode(long orderId) {
        return payCodes.get(orderId);
    }

    /** The recharges asked for so far: {out_trade_no, user_id, trans_amount, paid}. */
    public static List<JsonObject> recharges() {
        return new ArrayList<JsonObject>(recharges.values());
    }

    /** What Alipay's payment notification does: the recharge is paid and the person's balance grows. */
    public static boolean alipayNotify(String outTradeNo) {
        JsonObject r = recharges.get(outTradeNo);
        if (r == null || r.get("paid").getAsBoolean()) return false;
        Person p = people.get(r.get("user_id").getAsLong());
        if (p == null) return false;
        r.addProperty("paid", true);
        p.balance += r.get("trans_amount").getAsDouble();
        return true;
    }

    // ---------------------------------------------------------------- endpoints

    /** orderInfo = OrderInfo{order_status, pageNo}: the worker's orders of that status, newest first; {result, totalCount}. */
    private static void orderList(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        int status = num(in, "order_status");
        int page = num(in, "pageNo");
        List<Order> mine = new ArrayList<Order>();
        for (Order o : orders.values()) {
            if (o.staff_id == s.user.id && o.order_status == status) mine.add(o);
        }
        mine.sort((a, b) -> Long.compare(b.id, a.id));
        List<Order> shown = mine;
        if (page > 0) {
            int from = Math.min((page - 1) * PAGE_SIZE, mine.size());
            shown = mine.subList(from, Math.min(from + PAGE_SIZE, mine.size()));
        }
        JsonObject r = new JsonObject();
        r.add("result", AppServer.gson.toJsonTree(shown));
        r.addProperty("totalCount", mine.size());
        AppServer.reply(ex, s, AppServer.OK, r);
    }

    /** The orders of the family account (placed by it or for a person it cares for), newest first. */
    private static void selfOrderList(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        List<Order> mine = new ArrayList<Order>();
        for (Order o : orders.values()) {
            Person p = o.ppl_id == null ? null : people.get(o.ppl_id);
            if (o.owner_uid == s.user.id || (p != null && p.family.contains(s.user.id))) mine.add(o);
        }
        mine.sort((a, b) -> Long.compare(b.id, a.id));
        AppServer.reply(ex, s, AppServer.OK, AppServer.gson.toJsonTree(mine));
    }

    /**
     * encodeInfo, one of three: UpdateOrderStatus{updateType 2, order_id} accepts the order;
     * OrderStartBean{updateType 1, order_id, nfcInternalID, itemList} starts the service with the
     * person's own card (StaffUpdateOrderResult{service_start_time}); OrderInfo{order_id,
     * service_plan_time} moves the planned time.
     */
    private static void updateOrder(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Order o = myOrder(s, in, "order_id");
        if (o == null) {
            AppServer.reply(ex, s, NOT_FOUND, null);
            return;
        }
        if (o.order_status != 2) {
            AppServer.reply(ex, s, STATE_CHANGED, null);
            return;
        }
        int updateType = num(in, "updateType");
        if (updateType == 2) {
            o.dispatch_accept_status = 1;
            AppServer.reply(ex, s, AppServer.OK, null);
        } else if (updateType == 1) {
            Person card = byCard(AppServer.str(in, "nfcInternalID"));
            if (card == null) {
                AppServer.reply(ex, s, NOT_FOUND, null);
                return;
            }
            if (o.ppl_id == null || card.id != o.ppl_id) {
                AppServer.reply(ex, s, CARD_MISMATCH, null);
                return;
            }
            o.dispatch_accept_status = 1;
            o.service_start_time_str = now();
            if (in.has("itemList") && in.get("itemList").isJsonArray()) {
                o.itemList = new ArrayList<JsonObject>();
                for (JsonElement e : in.getAsJsonArray("itemList")) o.itemList.add(e.getAsJsonObject());
            }
            JsonObject r = new JsonObject();
            r.addProperty("service_start_time", o.service_start_time_str);
            AppServer.reply(ex, s, AppServer.OK, r);
        } else {
            String time = AppServer.str(in, "service_plan_time");
            Date when = parse(time);
            if (when == null || when.getTime() < System.currentTimeMillis() - 60000L) {
                AppServer.reply(ex, s, AppServer.ILLEGAL, null);
                return;
            }
            o.service_plan_time_str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when);
            AppServer.reply(ex, s, AppServer.OK, null);
        }
    }

    /** orderInfo = OrderInfo{order_id}: a sent order of this worker is completed without payment. */
    private static void completeOrder(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Order o = myOrder(s, in, "order_id");
        if (o == null || o.order_status != 2) {
            AppServer.reply(ex, s, STATE_CHANGED, null);
            return;
        }
        complete(o);
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    /** orderInfo = OrderInfo{order_id, service_evaluation 1..5}: once, on a completed own order. */
    private static void evaluateOrder(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Order o = ownOrder(s, AppServer.str(in, "order_id"));
        int level = num(in, "service_evaluation");
        if (o == null || o.order_status != 3 || (o.service_evaluation != null && o.service_evaluation != 0)
                || level < 1 || level > 5) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        o.service_evaluation = level;
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    /** encodeInfo = {id}: StaffUpdateOrderResult{service_start_time}, "" while the service has not started. */
    private static void currentStatus(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Order o = myOrder(s, in, "id");
        if (o == null) {
            AppServer.reply(ex, s, NOT_FOUND, null);
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("service_start_time", o.service_start_time_str == null ? "" : o.service_start_time_str);
        AppServer.reply(ex, s, AppServer.OK, r);
    }

    /** order = OrderIdBean{order_id}: the family accounts of the order's person, to call them. */
    private static void orderContacts(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Order o = myOrder(s, in, "order_id");
        JsonArray list = new JsonArray();
        if (o != null) {
            List<Long> ids = new ArrayList<Long>();
            if (o.owner_uid > 0) ids.add(o.owner_uid);
            Person p = o.ppl_id == null ? null : people.get(o.ppl_id);
            if (p != null) for (long f : p.family) if (!ids.contains(f)) ids.add(f);
            for (long id : ids) {
                AppServer.Account a = AppServer.byId(id);
                if (a != null) list.add(AppServer.userJson(a));
            }
        }
        AppServer.reply(ex, s, AppServer.OK, list);
    }

    /** encodeInfo = OrderInfo{order_id, staffId, order_note}: the order goes to another care worker, unaccepted. */
    private static void redispatch(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Order o = myOrder(s, in, "order_id");
        long staffId = in == null || !in.has("staffId") ? 0 : in.get("staffId").getAsLong();
        if (o == null || o.order_status != 2 || !AccountRoutes.staff.containsKey(staffId)) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        if (o.order_type == 3) o.payer = s.user.id;
        o.staff_id = staffId;
        o.dispatch_accept_status = 0;
        if (!AppServer.str(in, "order_note").isEmpty()) o.order_note = AppServer.str(in, "order_note");
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    /** encodeInfo = OldMenBean{id, order_id}: the care workers the order can go to (all but its current one). */
    private static void availableStaff(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Order o = in != null && in.has("order_id") && !in.get("order_id").isJsonNull()
                ? orders.get(in.get("order_id").getAsLong()) : null;
        AppServer.reply(ex, s, AppServer.OK, staffList(o == null ? -1 : o.staff_id));
    }

    /** encodeInfo = OldMenBean{id}: the care workers a long-care payment can name. */
    private static void careWorkers(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        AppServer.reply(ex, s, AppServer.OK, staffList(-1));
    }

    /** encodeInfo = OldMenBean{id}: OldMenProject{itemList} of the person's long-care plan. */
    private static void longCarePlan(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Person p = person(in, "id");
        if (p == null) {
            AppServer.reply(ex, s, NOT_FOUND, null);
            return;
        }
        JsonObject r = new JsonObject();
        r.add("itemList", AppServer.gson.toJsonTree(p.longCareItems));
        AppServer.reply(ex, s, AppServer.OK, r);
    }

    /** cardInfo = NFCCardInfo{nfc_internal_id or people_id}: PeopleCard of the card's person; 111 if none. */
    private static void peopleCard(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Person p = byCard(AppServer.str(in, "nfc_internal_id"));
        if (p == null) p = person(in, "people_id");
        if (p == null) {
            AppServer.reply(ex, s, NOT_FOUND, null);
            return;
        }
        AppServer.reply(ex, s, AppServer.OK, cardJson(p));
    }

    /** nfccardInfo = NFCCardInfo{nfc_internal_id}: NFCDetailBean of the card's person; 111 if the card is unknown. */
    private static void cardDetail(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Person p = byCard(AppServer.str(in, "nfc_internal_id"));
        if (p == null) {
            AppServer.reply(ex, s, NOT_FOUND, null);
            return;
        }
        JsonObject r = cardJson(p);
        r.addProperty("ppl_IDnumber", p.idNumber);
        AppServer.reply(ex, s, AppServer.OK, r);
    }

    /** encodeInfo = NFCCardInfo{nfc_internal_id}: the card record (issued or bound); 111 if never issued. */
    private static void cardInfo(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        String internal = AppServer.str(in, "nfc_internal_id");
        Person owner = byCard(internal);
        String number = owner != null ? owner.cardNumber : cardStock.get(internal);
        if (number == null) {
            AppServer.reply(ex, s, NOT_FOUND, null);
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", Math.abs((long) internal.hashCode()));
        r.addProperty("nfc_internal_id", internal);
        r.addProperty("nfc_card_number", number);
        r.addProperty("nfc_card_status", owner == null ? 0 : 1);
        if (owner != null) r.addProperty("people_id", owner.id);
        AppServer.reply(ex, s, AppServer.OK, r);
    }

    /** encodeInfo = NFCCardInfo{people_id, nfc_internal_id, nfc_card_number, nfc_pass_word}: an issued card is bound. */
    private static void bindCard(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Person p = person(in, "people_id");
        String internal = AppServer.str(in, "nfc_internal_id");
        String number = cardStock.get(internal);
        String pwd = AppServer.str(in, "nfc_pass_word");
        if (p == null || number == null || !number.equals(AppServer.str(in, "nfc_card_number")) || pwd.isEmpty()) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        if (p.cardInternalId != null) cardStock.put(p.cardInternalId, p.cardNumber);
        cardStock.remove(internal);
        p.cardInternalId = internal;
        p.cardNumber = number;
        p.cardPassword = pwd;
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    /**
     * payInfo = PayOrderInfo: the worker settles a sent order and completes it. The amount is the
     * changed one when isChanged is 1 and one is sent. payWay 3 takes it from the person's card account (card of the
     * order's person, else 16; no password 141; wrong password 151; balance short 17); payWay 5 needs
     * the service code sent to the customer's phone (else 24); no payWay settles an order paid before.
     */
    private static void payOrder(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Order o = payable(s, in, "orderID");
        if (o == null || o.order_status != 2) {
            AppServer.reply(ex, s, PAY_RETRY, null);
            return;
        }
        double amount = o.amount == null ? 0 : o.amount;
        boolean changed = num(in, "isChanged") == 1;
        if (changed && in.has("changedAmount") && !in.get("changedAmount").isJsonNull()) {
            if (in.get("changedAmount").getAsDouble() < 0) {
                AppServer.reply(ex, s, AppServer.ILLEGAL, null);
                return;
            }
            amount = in.get("changedAmount").getAsDouble();
        }
        int payWay = num(in, "payWay");
        if (payWay == 3) {
            Person p = byCard(AppServer.str(in, "nfcInternalID"));
            if (p == null || o.ppl_id == null || p.id != o.ppl_id) {
                AppServer.reply(ex, s, CARD_INVALID, null);
                return;
            }
            if (p.cardPassword == null) {
                AppServer.reply(ex, s, NO_CARD_PASSWORD, null);
                return;
            }
            if (!p.cardPassword.equals(AppServer.str(in, "password"))) {
                AppServer.reply(ex, s, BAD_CARD_PASSWORD, null);
                return;
            }
            if (p.balance + 1e-9 < amount) {
                AppServer.reply(ex, s, INSUFFICIENT, null);
                return;
            }
            p.balance -= amount;
        } else if (payWay == 5) {
            String code = payCodes.get(o.id);
            if (code == null || !code.equals(AppServer.str(in, "paymentVeriCode"))) {
                AppServer.reply(ex, s, PAY_RETRY, null);
                return;
            }
            payCodes.remove(o.id);
        } else if (o.pay_status != 2 && o.pay_way != 1) {
            AppServer.reply(ex, s, PAY_RETRY, null);
            return;
        }
        if (changed) {
            o.changed_amount = amount;
            o.change_amount_reason = AppServer.str(in, "changedNote");
        }
        o.order_text = AppServer.str(in, "order_text");
        o.order_audio_file = AppServer.str(in, "order_audio_file");
        o.order_images_file = AppServer.str(in, "order_images_file");
        if (payWay != 0) o.pay_way = payWay;
        o.pay_status = 2;
        complete(o);
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    /** encodeInfo = FWMVerifyCode{orderId, phoneNum}: "sends" a service code to the order's contact phone. */
    private static void payCode(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Order o = payable(s, in, "orderId");
        String phone = AppServer.str(in, "phoneNum");
        if (o == null || o.order_status != 2 || phone.isEmpty() || !phone.equals(o.contact_phone)) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        String code = String.format("%06d", AppServer.random.nextInt(1000000));
        payCodes.put(o.id, code);
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        AppServer.reply(ex, s, AppServer.OK, r);
    }

    /** record = OnlinePaymentRecordInfo{user_id, trans_amount}: an unpaid recharge and its Alipay order string. */
    private static void alipaySign(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Person p = person(in, "user_id");
        double amount = in == null || !in.has("trans_amount") || in.get("trans_amount").isJsonNull()
                ? 0 : in.get("trans_amount").getAsDouble();
        if (p == null || !p.family.contains(s.user.id) || amount <= 0) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        String tradeNo = "R" + AppServer.ids.incrementAndGet();
        JsonObject r = new JsonObject();
        r.addProperty("out_trade_no", tradeNo);
        r.addProperty("user_id", p.id);
        r.addProperty("trans_amount", amount);
        r.addProperty("paid", false);
        recharges.put(tradeNo, r);
        JsonObject info = new JsonObject();
        // The order string carries no biz_content, sign_type or sign field, unlike the signed
        // order string an Alipay app payment is started with, so the recharge is marked paid only
        // when alipayNotify is called.
        info.addProperty("orderString", "app_id=stand-in&out_trade_no=" + tradeNo + "&total_amount="
                + new DecimalFormat("0.00").format(amount) + "&subject=recharge-" + p.id);
        AppServer.reply(ex, s, AppServer.OK, info);
    }

    /** The people the family account cares for (PeopleInfoApp list). */
    private static void friendPeople(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        JsonArray list = new JsonArray();
        for (Person p : people.values()) if (p.family.contains(s.user.id)) list.add(peopleInfo(p));
        AppServer.reply(ex, s, AppServer.OK, list);
    }

    /**
     * orderInfo = OrderAccpetOrderAddReqInfo{orderList, accpetList}: the worker orders goods for the
     * person whose card was read (each needs a known product and person) and takes on services from the
     * person's bought packages. All done: OK; some: 120; none: 11.
     */
    private static void addOrder(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        int done = 0, failed = 0;
        JsonArray goods = in != null && in.has("orderList") ? in.getAsJsonArray("orderList") : new JsonArray();
        JsonArray services = in != null && in.has("accpetList") ? in.getAsJsonArray("accpetList") : new JsonArray();
        for (JsonElement e : goods) {
            JsonObject g = e.getAsJsonObject();
            Person p = person(g, "ppl_id");
            JsonObject product = product(AppServer.str(g, "product_id"));
            if (p == null || product == null) {
                failed++;
                continue;
            }
            double price = Double.parseDouble(product.get("nowPrice").getAsString().replace("￥", ""));
            int count = Math.max(1, num(g, "product_num"));
            long id = placeOrder(p.id, 0, s.user.id, product.get("name").getAsString(), price * count, 1, 3);
            Order o = orders.get(id);
            o.product_id = Long.parseLong(product.get("id").getAsString());
            o.product_price = price;
            o.product_num = count;
            o.dispatch_accept_status = 1;
            o.create_operator_name = s.user.name;
            o.service_plan_time_str = now();
            done++;
        }
        for (JsonElement e : services) {
            long packageId = e.getAsJsonObject().has("id") ? e.getAsJsonObject().get("id").getAsLong() : -1;
            Person owner = null;
            JsonObject pk = null;
            for (Person p : people.values()) {
                for (JsonObject k : p.packages) {
                    if (k.get("id").getAsLong() == packageId) {
                        owner = p;
                        pk = k;
                    }
                }
            }
            if (pk == null) {
                failed++;
                continue;
            }
            owner.packages.remove(pk);
            long id = placeOrder(owner.id, 0, s.user.id, pk.get("product_name").getAsString(),
                    pk.get("amount").getAsDouble(), 2, 1);
            Order o = orders.get(id);
            o.pay_status = 2;
            o.dispatch_accept_status = 1;
            o.create_operator_name = s.user.name;
            o.service_plan_time_str = now();
            done++;
        }
        AppServer.reply(ex, s, failed == 0 && done > 0 ? AppServer.OK : done > 0 ? PARTLY_FAILED : AppServer.ILLEGAL, null);
    }

    /** The shop's products (Product list). */
    private static void productList(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        AppServer.reply(ex, s, AppServer.OK, AppServer.gson.toJsonTree(products));
    }

    /** encodeInfo = OldMenBean{id}: the service packages the person bought and has not used. */
    private static void packageList(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Person p = person(in, "id");
        if (p == null) {
            AppServer.reply(ex, s, NOT_FOUND, null);
            return;
        }
        AppServer.reply(ex, s, AppServer.OK, AppServer.gson.toJsonTree(p.packages));
    }

    // ---------------------------------------------------------------- pages

    /**
     * /web/frontH5/{uid}/entry/orderrefund/refundadd?order_id= and .../ordercomplaint/complaintadd:
     * a form; posting "reason" files the refund (refund_status 1) or complaint on the uid's completed
     * order. /web/frontH5/pay?order_id= shows what is due (nothing is taken here).
     * /web/frontH5/{uid}/entry/staff is a care worker's card.
     */
    private static void h5Page(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/");
        Order o = null;
        try {
            o = orders.get(Long.parseLong(AppServer.str(in, "order_id")));
        } catch (NumberFormatException ignored) {
        }
        if (path.equals("/web/frontH5/pay")) {
            html(ex, 200, o == null ? "<p>订单不存在</p>" : "<h3>订单 " + o.order_no + "</h3><p>应付 ¥"
                    + new DecimalFormat("0.00").format(o.changed_amount != null ? o.changed_amount : o.amount)
                    + "</p><p>" + (o.pay_status == 2 ? "已支付" : "未支付") + "</p>");
            return;
        }
        long uid;
        try {
            uid = Long.parseLong(parts[3]);
        } catch (Exception e) {
            html(ex, 404, "<p>页面不存在</p>");
            return;
        }
        if (path.endsWith("/entry/staff")) {
            AppServer.Account a = AppServer.byId(uid);
            html(ex, a == null ? 404 : 200, a == null ? "<p>页面不存在</p>" : "<h3>服务人员 " + AccountRoutes.escape(a.name) + "</h3>");
            return;
        }
        boolean refund = path.endsWith("/orderrefund/refundadd");
        if (!refund && !path.endsWith("/ordercomplaint/complaintadd")) {
            html(ex, 404, "<p>页面不存在</p>");
            return;
        }
        Person p = o == null || o.ppl_id == null ? null : people.get(o.ppl_id);
        if (o == null || (o.owner_uid != uid && (p == null || !p.family.contains(uid))) || o.order_status != 3) {
            html(ex, 403, "<p>该订单不能办理</p>");
            return;
        }
        String what = refund ? "退款" : "投诉";
        String reason = AppServer.str(in, "reason").trim();
        if ("POST".equals(ex.getRequestMethod()) && !reason.isEmpty()) {
            if (refund && (o.refund_id == null || o.refund_id <= 0)) {
                o.refund_id = AppServer.ids.incrementAndGet();
                o.refund_status = 1;
                o.refundReason = reason;
            } else if (!refund && (o.complain_id == null || o.complain_id <= 0)) {
                o.complain_id = AppServer.ids.incrementAndGet();
                o.complaint = reason;
            }
            html(ex, 200, "<p>" + what + "已提交</p>");
            return;
        }
        html(ex, 200, "<h3>订单 " + o.order_no + " 申请" + what + "</h3><form method=\"post\" action=\"" + path
                + "?order_id=" + o.id + "\"><textarea name=\"reason\"></textarea><button type=\"submit\">提交</button></form>");
    }

    /**
     * The shop (R.string.store_url): /store/ lists the products with links to
     * /store/product?id=..&is_detail=true, whose addOrder() posts to /store/order. The account is the
     * e.account and e.password (Base64) the app appends; an order needs them to match an account and
     * is placed for the first person that account cares for.
     */
    private static void storePage(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        String path = ex.getRequestURI().getPath();
        String account = AppServer.str(in, "e.account");
        String auth = "e.account=" + AccountRoutes.escape(account) + "&amp;e.password="
                + AccountRoutes.escape(AppServer.str(in, "e.password"));
        if (path.equals("/store/product")) {
            JsonObject p = product(AppServer.str(in, "id"));
            if (p == null) {
                html(ex, 404, "<p>商品不存在</p>");
                return;
            }
            html(ex, 200, "<h3>" + AccountRoutes.escape(p.get("name").getAsString()) + "</h3><p>" + AccountRoutes.escape(p.get("nowPrice").getAsString())
                    + "</p><script>function addOrder(){var x=new XMLHttpRequest();x.open('POST','/store/order?id="
                    + AccountRoutes.escape(p.get("id").getAsString()) + "&" + auth.replace("&amp;", "&") + "');x.send();}</script>");
            return;
        }
        if (path.equals("/store/order")) {
            AppServer.Account a = AppServer.byTel(account);
            if (a == null) a = AppServer.bySerial(account);
            String pwd;
            try {
                pwd = new String(Base64.getMimeDecoder().decode(AppServer.str(in, "e.password").replace(' ', '+')), StandardCharsets.UTF_8);
                // (the app appends the Base64 text without URL-encoding it, so a "+" arrives as a space)
            } catch (IllegalArgumentException e) {
                pwd = "";
            }
            JsonObject p = product(AppServer.str(in, "id"));
            Person person = null;
            if (a != null) for (Person q : people.values()) if (person == null && q.family.contains(a.id)) person = q;
            if (a == null || !a.pwd.equals(pwd) || p == null || person == null) {
                html(ex, 403, "<p>下单失败</p>");
                return;
            }
            double price = Double.parseDouble(p.get("nowPrice").getAsString().replace("￥", ""));
            long id = placeOrder(person.id, a.id, 0, p.get("name").getAsString(), price, 1, 3);
            orders.get(id).order_status = 1;
            orders.get(id).product_id = Long.parseLong(p.get("id").getAsString());
            html(ex, 200, "<p>下单成功 O" + id + "</p>");
            return;
        }
        StringBuilder b = new StringBuilder("<h3>商城</h3><ul>");
        for (JsonObject p : products) {
            b.append("<li><a href=\"/store/product?id=").append(AccountRoutes.escape(p.get("id").getAsString()))
                    .append("&amp;is_detail=true&amp;").append(auth).append("\">")
                    .append(AccountRoutes.escape(p.get("name").getAsString())).append(' ')
                    .append(AccountRoutes.escape(p.get("nowPrice").getAsString())).append("</a></li>");
        }
        html(ex, 200, b.append("</ul>").toString());
    }

    // ---------------------------------------------------------------- helpers

    private static void complete(Order o) {
        o.order_status = 3;
        o.service_completion_time_str = now();
        if (o.service_start_time_str != null) {
            Date start = parse(o.service_start_time_str);
            if (start != null) {
                o.effective_service_duration = new DecimalFormat("0.##").format((System.currentTimeMillis() - start.getTime()) / 3600000.0);
            }
        }
    }

    /** The order named by field key that is assigned to the session's care worker, or null. */
    private static Order myOrder(AppServer.Session s, JsonObject in, String key) {
        Order o;
        try {
            o = orders.get(Long.parseLong(AppServer.str(in, key)));
        } catch (NumberFormatException e) {
            return null;
        }
        return o != null && o.staff_id == s.user.id ? o : null;
    }

    /** myOrder, or a long-care package this care worker handed on to the worker it named, to pay. */
    private static Order payable(AppServer.Session s, JsonObject in, String key) {
        Order o = orders.get((long) num(in, key));
        return o != null && o.payer == s.user.id ? o : myOrder(s, in, key);
    }

    /** The order with this id that the session's family account placed or whose person it cares for. */
    private static Order ownOrder(AppServer.Session s, String id) {
        Order o;
        try {
            o = orders.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
        if (o == null) return null;
        Person p = o.ppl_id == null ? null : people.get(o.ppl_id);
        return o.owner_uid == s.user.id || (p != null && p.family.contains(s.user.id)) ? o : null;
    }

    private static Person person(JsonObject in, String key) {
        try {
            return people.get(Long.parseLong(AppServer.str(in, key)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Person byCard(String internalId) {
        if (internalId == null || internalId.isEmpty()) return null;
        for (Person p : people.values()) if (internalId.equals(p.cardInternalId)) return p;
        return null;
    }

    private static JsonObject product(String id) {
        for (JsonObject p : products) if (p.get("id").getAsString().equals(id)) return p;
        return null;
    }

    private static JsonObject cardJson(Person p) {
        JsonObject r = new JsonObject();
        r.addProperty("id", p.id);
        r.addProperty("ppl_name", p.name);
        if (p.cardNumber != null) {
            JsonObject card = new JsonObject();
            card.addProperty("nfc_card_number", p.cardNumber);
            r.add("ppl_nfccard", card);
        }
        JsonObject sum = new JsonObject();
        sum.addProperty("balance", new DecimalFormat("0.00").format(p.balance));
        r.add("ppl_trans_summary", sum);
        return r;
    }

    private static JsonObject peopleInfo(Person p) {
        JsonObject r = new JsonObject();
        r.addProperty("id", p.id);
        r.addProperty("ppl_name", p.name);
        r.addProperty("ppl_IDnumber", p.idNumber);
        r.addProperty("ppl_gender", p.gender);
        r.addProperty("age", p.age);
        r.addProperty("ppl_birth", p.birth);
        r.addProperty("ppl_tel", p.tel);
        r.addProperty("ppl_community", p.community);
        r.addProperty("ppl_address_l4", p.address);
        r.addProperty("ppl_photo", p.photo);
        return r;
    }

    /** CareWorkerListBean{staffList: [CareWorkerInfo]} of every care worker but except. */
    private static JsonObject staffList(long except) {
        JsonArray list = new JsonArray();
        for (AccountRoutes.Staff st : AccountRoutes.staff.values()) {
            if (st.uid == except) continue;
            JsonObject w = new JsonObject();
            w.addProperty("id", st.uid);
            w.addProperty("ppl_name", st.name);
            w.addProperty("ppl_photo", st.photo);
            w.addProperty("ppl_note", st.note);
            w.addProperty("staff_skill_level", st.skill);
            list.add(w);
        }
        JsonObject r = new JsonObject();
        r.add("staffList", list);
        return r;
    }

    private static int num(JsonObject in, String key) {
        try {
            return (int) Double.parseDouble(AppServer.str(in, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Date parse(String time) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            try {
                return new SimpleDateFormat(pattern).parse(time);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static void html(HttpExchange ex, int status, String body) throws IOException {
        String page = "<html><head><meta charset=\"UTF-8\"></head><body>" + body + "</body></html>";
        AppServer.send(ex, status, page.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
    }
}
