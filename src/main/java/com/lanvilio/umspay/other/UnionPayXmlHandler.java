/*
 * Turns several kinds of payment server XML replies into result objects through SAX callbacks.
 * Which element names it reacts to is chosen by the static ParseState.preName, so that value must
 * be set to the reply type before parsing starts. startDocument creates fresh result objects,
 * startElement clears the text buffer and raises an in-element flag, characters copies the
 * buffered text into the field that matches the raised flag, and endElement lowers the flag again.
 * Session values go to static SessionHolder fields, and card details and supported-bank names go
 * to static collections shared by every instance; the other results are read through the getters.
 */
package com.lanvilio.umspay.other;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UnionPayXmlHandler extends DefaultHandler {
    /*-----------------------------cardDetail的属性List-----------------------------------*/
    public static List cardDetails = new ArrayList();
    /**
     * The three arrays are filled in parallel at the same bankIndex, one slot per supported-bank
     * entry; with a fixed length of 240, bankIndex must stay below 240, or the assignment in
     * characters throws ArrayIndexOutOfBoundsException.
     */
    public static String[] debitCardNames = new String[240];
    public static String[] creditCardNames = new String[240];
    public static String[] bankNames = new String[240];
    /**
     * Holds the text of the element currently open; startElement empties it, so text does not
     * carry over from a previous element.
     */
    private StringBuffer textBuffer = new StringBuffer();

    /**
     * The result objects below are created in startDocument and are null before any parse; the
     * getters return what the latest parse filled in.
     */
    private ResponseInfo responseInfo;
    private  BankInfo bankInfo;
    private  MerchantOrderInfo merchantOrder;
    private  ConfigData configData;
    private  MobileInfo mobileInfo;
    private  OrderInfo orderInfo;
    /**
     * Null until the first cardDetail element opens; it is then replaced by a new object at each
     * cardDetail start and added to cardDetails when that element closes.
     */
    private CardDetail currentCard;
    /**
     * Per instance and starting at 0, so a new handler writes supported-bank names from slot 0 of
     * the static arrays again; it advances only when a debitCard element closes.
     */
    private int bankIndex = 0;

    public BankInfo getBankInfo() {
        return bankInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public MerchantOrderInfo getMerchantOrder() {
        return merchantOrder;
    }

    public ConfigData getConfigData() {
        return configData;
    }

    public MobileInfo getMobileInfo() {
        return mobileInfo;
    }

    public OrderInfo getOrderInfo() {
        return orderInfo;
    }


    /**
     * Chooses the target field in two steps: preName picks the reply type, then the first raised
     * flag in the listed order picks the field. Text that arrives while no listed flag is raised
     * is buffered but not stored anywhere.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
        // Each call assigns the text gathered so far in the current element to the target field,
        // so a value the parser delivers in several chunks ends up whole.
        String data = textBuffer.toString();

        // In config mode the three public-key elements are stored on configData; the version comes
        // from an attribute in startElement, not from element text.
        if (ParseState.preName.equals("config_tag")) {
            if (inFrontPubKey) {
                configData.setFrontPubKey(data);
            } else if (inUmsPinPubKey) {
                configData.setUmsPinPubKey(data);
            } else if (inUmsPassPubKey) {
                configData.setUmsPassPubKey(data);
            }
        } else if (ParseState.preName.equals(XmlTags.sessionTag)) {
            // Session id and config file go to static SessionHolder fields rather than to an
            // object of this handler, so they stay set after the handler is gone.
            if (inSessionId) {
                SessionHolder.sessionId = data;
            } else if (inConfigFile) {
                SessionHolder.configFile = data;
            } else if (inRespCode) {
                responseInfo.setRespCode(data);
            } else if (inRespDesc) {
                responseInfo.setRespDesc(data);
            }
        } else if (ParseState.preName.equals(XmlTags.respTag)) {
            if (inRespCode) {
                responseInfo.setRespCode(data);
            } else if (inRespDesc) {
                responseInfo.setRespDesc(data);
            }
        } else if (ParseState.preName.equals(XmlTags.bankCardTag)) {
            if (inCardType) {
                bankInfo.setCardType(data);
            } else if (inBankName) {
                bankInfo.setBankName(data);
            } else if (inRespCode) {
                responseInfo.setRespCode(data);
            } else if (inRespDesc) {
                responseInfo.setRespDesc(data);
            }
        } else if (ParseState.preName.equals(XmlTags.merchantOrderTag)) {
            if (inMerchantName) {
                merchantOrder.setMerchantName(data);
            } else if (inMerchantOrderId) {
                merchantOrder.setMerchantOrderId(data);
            } else if (inMerchantOrderTime) {
                merchantOrder.setMerchantOrderTime(data);
            } else if (inMerchantOrderAmt) {
                merchantOrder.setMerchantOrderAmt(data);
            } else if (inMerchantOrderDesc) {
                merchantOrder.setMerchantOrderDesc(data);
            } else if (inRespCode) {
                responseInfo.setRespCode(data);
            } else if (inRespDesc) {
                responseInfo.setRespDesc(data);
            }
        } else if (ParseState.preName.equals(XmlTags.orderTag)) {
            if (inMerchantName) {
                orderInfo.setMerchantName(data);
            } else if (inMerchantOrderId) {
                orderInfo.setMerchantOrderId(data);
            } else if (inMerchantOrderTime) {
                orderInfo.setMerchantOrderTime(data);
            } else if (inMerchantOrderAmt) {
                orderInfo.setMerchantOrderAmt(data);
            } else if (inMerchantOrderDesc) {
                orderInfo.setMerchantOrderDesc(data);
            } else if (inRespCode) {
                responseInfo.setRespCode(data);
            } else if (inRespDesc) {
                responseInfo.setRespDesc(data);
            }
        } else if (ParseState.preName.equals(XmlTags.mobileTag)) {
            // In mobile mode respCode and respDesc are stored on mobileInfo, not on responseInfo
            // as in the other reply types.
            if (inMobileMac) {
                mobileInfo.setMobileMac(data);
            } else if (inRespCode) {
                mobileInfo.setRespCode(data);
            } else if (inRespDesc) {
                mobileInfo.setRespDesc(data);
            }
        } else if (ParseState.preName.equals(XmlTags.cardDetailTag)) {
            // Values land in currentCard, which startElement created for the enclosing cardDetail
            // element.
            if (inPan) {
                currentCard.setPan(data);
            } else if (inTime) {
                currentCard.setTime(data);
            } else if (inTransCount) {
                currentCard.setTransCount(data);
            } else if (inCardAlias) {
                currentCard.setCardAlias(data);
            } else if (inCardType) {
                currentCard.setCardType(data);
            } else if (inBankName) {
                currentCard.setBankName(data);
            } else if (inRespCode) {
                responseInfo.setRespCode(data);
            } else if (inRespDesc) {
                responseInfo.setRespDesc(data);
            }
        } else if (ParseState.preName.equals("supportbank")) {
            if (inBankName) {
                bankNames[bankIndex] = data;
            } else if (inCreditCard) {
                creditCardNames[bankIndex] = data;
            } else if (inDebitCard) {
                debitCardNames[bankIndex] = data;
            }

        }
    }

    /**
     * Lowers the flag that the matching startElement raised, so later text is no longer copied
     * into that field; flags for element names not listed under the current preName stay as they
     * are. The text buffer is not cleared here; it is emptied at the next startElement.
     */
    @Override
    public void endElement(String uri, String localName, String name) {
        // A null local name falls back to the qualified name, so the same string comparisons work
        // when the parser supplies only the qualified name.
        if (localName == null) {
            localName = name;
        }
        if (ParseState.preName.equals("config_tag")) {
            if (localName.equals(configKey)) {
                inConfig = false;
            } else if (localName.equals(frontPubKeyKey)) {
                inFrontPubKey = false;
            } else if (localName.equals(umsPinPubKeyKey)) {
                inUmsPinPubKey = false;
            } else if (localName.equals(umsPassPubKeyKey)) {
                inUmsPassPubKey = false;
            }
        } else if (ParseState.preName.equals(XmlTags.sessionTag)) {

            if (localName.equals(sessionIdKey)) {
                inSessionId = false;
            } else if (localName.equals(configFileKey)) {
                inConfigFile = false;
            } else if (localName.equals(respCodeKey)) {
                inRespCode = false;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = false;
            }
        } else if (ParseState.preName.equals(XmlTags.respTag)) {
            if (localName.equals(respCodeKey)) {
                inRespCode = false;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = false;
            }
        } else if (ParseState.preName.equals(XmlTags.bankCardTag)) {
            if (localName.equals(cardTypeKey)) {
                inCardType = false;
            } else if (localName.equals(bankNameKey)) {
                inBankName = false;
            } else if (localName.equals(respCodeKey)) {
                inRespCode = false;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = false;
            }
        } else if (ParseState.preName.equals(XmlTags.merchantOrderTag)) {
            if (localName.equals(merchantNameKey)) {
                inMerchantName = false;
            } else if (localName.equals(merchantOrderIdKey)) {
                inMerchantOrderId = false;
            } else if (localName.equals(merchantOrderTimeKey)) {
                inMerchantOrderTime = false;
            } else if (localName.equals(merchantOrderAmtKey)) {
                inMerchantOrderAmt = false;
            } else if (localName.equals(merchantOrderDescKey)) {
                inMerchantOrderDesc = false;
            } else if (localName.equals(respCodeKey)) {
                inRespCode = false;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = false;
            }
        } else if (ParseState.preName.equals(XmlTags.orderTag)) {
            if (localName.equals(merchantNameKey)) {
                inMerchantName = false;
            } else if (localName.equals(merchantOrderIdKey)) {
                inMerchantOrderId = false;
            } else if (localName.equals(merchantOrderTimeKey)) {
                inMerchantOrderTime = false;
            } else if (localName.equals(merchantOrderAmtKey)) {
                inMerchantOrderAmt = false;
            } else if (localName.equals(merchantOrderDescKey)) {
                inMerchantOrderDesc = false;
            } else if (localName.equals(respCodeKey)) {
                inRespCode = false;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = false;
            }
        } else if (ParseState.preName.equals(XmlTags.mobileTag)) {
            if (localName.equals(mobileMacKey)) {
                inMobileMac = false;
            } else if (localName.equals(respCodeKey)) {
                inRespCode = false;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = false;
            }
        } else if (ParseState.preName.equals(XmlTags.cardDetailTag)) {
            // Closing cardDetail completes one card: currentCard is appended to the static list,
            // and the next cardDetail start replaces it with a new object.
            if (localName.equals(cardDetailKey)) {
                cardDetails.add(currentCard);
                inCardDetail = false;
            } else if (localName.equals(panKey)) {
                inPan = false;
            } else if (localName.equals(timeKey)) {
                inTime = false;
            } else if (localName.equals(transCountKey)) {
                inTransCount = false;
            } else if (localName.equals(cardAliasKey)) {
                inCardAlias = false;
            } else if (localName.equals(cardTypeKey)) {
                inCardType = false;
            } else if (localName.equals(bankNameKey)) {
                inBankName = false;
            } else if (localName.equals(respCodeKey)) {
                inRespCode = false;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = false;
            }
        } else if (ParseState.preName.equals("supportbank")) {
            // Closing bankName or creditCard leaves bankIndex unchanged; if an entry has no
            // debitCard, the next entry's names overwrite the same slot.
            if (localName.equals(bankNameKey)) {
                inBankName = false;
            } else if (localName.equals(creditCardKey)) {
                inCreditCard = false;
            } else if (localName.equals(debitCardKey)) {
                // debitCard 是每个银行条目的最后一个元素
                bankIndex++;
                inDebitCard = false;
            }

        }
    }

    /**
     * Runs at the start of each parse and replaces every per-parse result object, so values from
     * an earlier parse are not mixed into the new ones; currentCard, bankIndex, the flags and the
     * static collections are not reset here.
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        responseInfo = new ResponseInfo();
        bankInfo = new BankInfo();
        merchantOrder = new MerchantOrderInfo();
        orderInfo = new OrderInfo();
        mobileInfo = new MobileInfo();
        configData = new ConfigData();
    }

    /**
     * Empties the text buffer on every element start, then raises the in-element flag for the
     * opened element if that element belongs to the current preName mode.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        if (localName == null) {
            localName = name;
        }
        // Clearing happens on every start, before the mode check, so text from a previous sibling
        // or from the parent stays out of the next element's value.
        textBuffer.setLength(0);
        if (ParseState.preName.equals("config_tag")) {
            if (localName.equals(configKey)) {
                // The config version comes from the version attribute of the config element and is
                // null when that attribute is absent.
                String version = attributes.getValue(versionKey);
                configData.setVersion(version);
                inConfig = true;
            } else if (localName.equals(frontPubKeyKey)) {
                inFrontPubKey = true;
            } else if (localName.equals(umsPinPubKeyKey)) {
                inUmsPinPubKey = true;
            } else if (localName.equals(umsPassPubKeyKey)) {
                inUmsPassPubKey = true;
            }
        } else if (ParseState.preName.equals(XmlTags.sessionTag)) {

            if (localName.equals(sessionIdKey)) {
                inSessionId = true;
            } else if (localName.equals(configFileKey)) {
                inConfigFile = true;
            } else if (localName.equals(respCodeKey)) {
                inRespCode = true;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = true;
            }
        } else if (ParseState.preName.equals(XmlTags.respTag)) {
            if (localName.equals(respCodeKey)) {
                inRespCode = true;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = true;
            }
        } else if (ParseState.preName.equals(XmlTags.bankCardTag)) {
            if (localName.equals(cardTypeKey)) {
                inCardType = true;
            } else if (localName.equals(bankNameKey)) {
                inBankName = true;
            } else if (localName.equals(respCodeKey)) {
                inRespCode = true;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = true;
            }
        } else if (ParseState.preName.equals(XmlTags.merchantOrderTag)) {
            if (localName.equals(merchantNameKey)) {
                inMerchantName = true;
            } else if (localName.equals(merchantOrderIdKey)) {
                inMerchantOrderId = true;
            } else if (localName.equals(merchantOrderTimeKey)) {
                inMerchantOrderTime = true;
            } else if (localName.equals(merchantOrderAmtKey)) {
                inMerchantOrderAmt = true;
            } else if (localName.equals(merchantOrderDescKey)) {
                inMerchantOrderDesc = true;
            } else if (localName.equals(respCodeKey)) {
                inRespCode = true;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = true;
            }
        } else if (ParseState.preName.equals(XmlTags.orderTag)) {
            if (localName.equals(merchantNameKey)) {
                inMerchantName = true;
            } else if (localName.equals(merchantOrderIdKey)) {
                inMerchantOrderId = true;
            } else if (localName.equals(merchantOrderTimeKey)) {
                inMerchantOrderTime = true;
            } else if (localName.equals(merchantOrderAmtKey)) {
                inMerchantOrderAmt = true;
            } else if (localName.equals(merchantOrderDescKey)) {
                inMerchantOrderDesc = true;
            } else if (localName.equals(respCodeKey)) {
                inRespCode = true;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = true;
            }
        } else if (ParseState.preName.equals(XmlTags.mobileTag)) {
            if (localName.equals(mobileMacKey)) {
                inMobileMac = true;
            } else if (localName.equals(respCodeKey)) {
                inRespCode = true;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = true;
            }
        } else if (ParseState.preName.equals(XmlTags.cardDetailTag)) {
            if (localName.equals(cardDetailKey)) {
                currentCard = new CardDetail();
                inCardDetail = true;
            } else if (localName.equals(panKey)) {
                inPan = true;
            } else if (localName.equals(timeKey)) {
                inTime = true;
            } else if (localName.equals(transCountKey)) {
                inTransCount = true;
            } else if (localName.equals(cardAliasKey)) {
                inCardAlias = true;
            } else if (localName.equals(cardTypeKey)) {
                inCardType = true;
            } else if (localName.equals(bankNameKey)) {
                inBankName = true;
            } else if (localName.equals(respCodeKey)) {
                inRespCode = true;
            } else if (localName.equals(respDescKey)) {
                inRespDesc = true;
            }
        } else if (ParseState.preName.equals("supportbank")) {
            if (localName.equals(bankNameKey)) {
                inBankName = true;
            } else if (localName.equals(creditCardKey)) {
                inCreditCard = true;
            } else if (localName.equals(debitCardKey)) {
                inDebitCard = true;
            }

        }
    }

    /*-----------------------------sessionID的属性-----------------------------------*/
    private final String respCodeKey = "respCode";
    private final String respDescKey = "respDesc";
    private final String sessionIdKey = "sessionId";
    private final String configFileKey = "configFile";
    /**
     * Each flag is true only between the start and end of its element, as set by startElement and
     * endElement.
     */
    private boolean inSessionId = false;
    private boolean inConfigFile = false;
    private boolean inRespCode = false;
    private boolean inRespDesc = false;
    /*-----------------------------userLoginInfo的属性-----------------------------------*/

    private final String loginNameKey = "loginName";
    private final String loginNumKey = "loginNum";
    private final String userNameKey = "userName";
    private final String idTypeKey = "idType";
    private final String idNoKey = "idNo";
    private final String boxSidKey = "boxSid";
    private final String randomKey = "random";
    private boolean inLoginName = false;
    private boolean inLoginNum = false;
    private boolean inUserName = false;
    /*-----------------------------cardDetail的属性-----------------------------------*/
    private final String cardDetailKey = "cardDetail";
    private final String panKey = "pan";
    private final String timeKey = "time";
    private final String transCountKey = "transCount";
    private final String cardAliasKey = "cardAlias";
    private boolean inCardDetail = false;
    private boolean inPan = false;
    private boolean inTime = false;
    private boolean inTransCount = false;
    private boolean inCardAlias = false;

    /*-----------------------------bankCardInfo的属性-----------------------------------*/
    private final String cardTypeKey = "cardType";
    private final String bankNameKey = "bankName";
    private boolean inCardType = false;
    private boolean inBankName = false;
    /*-----------------------------MerchantOrder的属性-----------------------------------*/
    private final String merchantNameKey = "merchantName";
    private final String merchantOrderIdKey = "merchantOrderId";
    private final String merchantOrderTimeKey = "merchantOrderTime";
    private final String merchantOrderAmtKey = "merchantOrderAmt";
    private final String merchantOrderDescKey = "merchantOrderDesc";
    private boolean inMerchantName = false;
    private boolean inMerchantOrderId = false;
    private boolean inMerchantOrderTime = false;
    private boolean inMerchantOrderAmt = false;
    private boolean inMerchantOrderDesc = false;
    private boolean inMerchantExtra = false;
    /*-----------------------------ListData的属性-----------------------------------*/
    private final String listKey = "List";
    private boolean inList = false;
    /*-----------------------------MobileMac的属性-----------------------------------*/
    private final String mobileMacKey = "mobileMac";
    private boolean inMobileMac = false;
    /*-----------------------------config的属性-----------------------------------*/
    private final String configKey = "config";
    private final String versionKey = "version";
    private final String frontPubKeyKey = "frontPubKey";
    private final String umsPinPubKeyKey = "umsPinPubKey";
    private final String umsPassPubKeyKey = "umsPassPubKey";
    private boolean inConfig = false;
    private boolean inFrontPubKey = false;
    private boolean inUmsPinPubKey = false;
    private boolean inUmsPassPubKey = false;
    private boolean inVersion = false;
    /*-----------------------------银行支持表-----------------------------------*/
    private final String orderCountKey = "orderCount";
    /**
     * The flags for the creditCard and debitCard fields of a supported-bank entry; the arrays they
     * fill are indexed by bankIndex.
     */
    private boolean inCreditCard = false;
    private boolean inDebitCard = false;

    private String creditCardKey = "creditCard";
    private String debitCardKey = "debitCard";
}
