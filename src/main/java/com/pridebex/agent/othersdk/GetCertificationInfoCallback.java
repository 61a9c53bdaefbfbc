package com.pridebex.agent.othersdk;

/**
 * 获取渠道sdk的实名认证信息的回调
 */
public interface GetCertificationInfoCallback {

    /**
     * 获取渠道sdk的实名认证信息的回调
     * @param isSuccess true表示回调成功，false表示回调失败
     * @param certNo 成人身份证号码，extraCertNo为null的时候才会返回
     * @param extraCertNo 非成人身份证号码，这个字段有值的情况下，参考此字段返回给服务器的字段
     */
    public void callback(boolean isSuccess, String certNo, String extraCertNo);
}
