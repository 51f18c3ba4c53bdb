/*
 * Holds one client operation log record, with every field kept as a String. The constants give the
 * string codes that go in opr_type. Instances are filled through the four-argument constructor or
 * through the setters.
 */
package com.selvanor.chat.common.dto.cnst;

/**
 * <p>
 * Description: 客户端操作日志及其类型常量
 * </p>
 */
public class OperateLog
{
    /**
     * The type codes are strings so they can be assigned directly to opr_type.
     */
    public final static String OPERATE_LOG_TYPE_NEED_UPDATE = "1";//版本是否需要更新的提示请求
    public final static String OPERATE_LOG_TYPE_LOGIN_FALIURE = "2";//登录错误
    public final static String OPERATE_LOG_TYPE_LOGIN_SUCCESS = "3";//登录成功
    public final static String OPERATE_LOG_TYPE_LOGOUT_IM_SERVER = "4";//IM服务器登出
    public final static String OPERATE_LOG_TYPE_LOGOUT_HTTP_LOGIN = "5";//http登出
    
    /**
     * Each field has a getter and setter of the same name, and a field stays null until it is set.
     */
    private String log_id;//日志ID
    private String opr_type;//操作类型
    private String user_uid;//用户ID
    private String user_walletaddress;//用户钱包地址
    private String opr_time;//操作时间
    private String opr_desc;//操作描述
    private String opr_content;//操作内容描述
    private String opr_bz;//备注
    
    /**
     * Leaves every field null so the setters can fill the record piece by piece.
     */
    public OperateLog()
    {
        
    }
    
    /**
     * Leaves log_id, opr_time, opr_desc and opr_bz null; those must be set separately when needed.
     */
    public OperateLog(String opr_type,String user_uid,String user_walletaddress,String opr_content)
    {
        this.user_uid = user_uid;
        this.user_walletaddress = user_walletaddress;
        this.opr_type = opr_type;
        this.opr_content = opr_content;
    }

    public String getLog_id()
    {
        return log_id;
    }

    public String getOpr_bz()
    {
        return opr_bz;
    }

    public String getOpr_content()
    {
        return opr_content;
    }

    public String getOpr_desc()
    {
        return opr_desc;
    }

    public String getOpr_time()
    {
        return opr_time;
    }

    public String getOpr_type()
    {
        return opr_type;
    }

    public String getUser_uid()
    {
        return user_uid;
    }

    public String getUser_walletaddress()
    {
        return user_walletaddress;
    }

    public void setLog_id(String log_id)
    {
        this.log_id = log_id;
    }

    public void setOpr_bz(String opr_bz)
    {
        this.opr_bz = opr_bz;
    }

    public void setOpr_content(String opr_content)
    {
        this.opr_content = opr_content;
    }

    public void setOpr_desc(String opr_desc)
    {
        this.opr_desc = opr_desc;
    }

    public void setOpr_time(String opr_time)
    {
        this.opr_time = opr_time;
    }

    public void setOpr_type(String opr_type)
    {
        this.opr_type = opr_type;
    }

    public void setUser_uid(String user_uid)
    {
        this.user_uid = user_uid;
    }

    public void setUser_walletaddress(String user_walletaddress)
    {
        this.user_walletaddress = user_walletaddress;
    }
}
