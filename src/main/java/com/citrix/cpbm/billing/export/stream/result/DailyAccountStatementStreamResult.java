/*
 * Root of one day's account statement export. The dailyAccountStatements element carries the day
 * as an attribute and holds one accountStatement element per record. Because the class declares
 * its own root element, the export service marshals it without a wrapper.
 */
package com.citrix.cpbm.billing.export.stream.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.citrix.cpbm.billing.export.model.StreamResult;

/**
 * The account statements posted on one day.
 */
@XmlRootElement(name = "dailyAccountStatements")
@XmlAccessorType(XmlAccessType.FIELD)
public class DailyAccountStatementStreamResult implements StreamResult {

    @XmlAttribute
    private Date day;

    @XmlElement(name = "accountStatement")
    private List<AccountStatementRecord> accountStatement = new ArrayList<AccountStatementRecord>();

    DailyAccountStatementStreamResult() {
    }

    /**
     * Stores the given list itself, so records added to that list afterwards are written too.
     */
    public DailyAccountStatementStreamResult(Date day, List<AccountStatementRecord> accountStatement) {
        this.day = day;
        this.accountStatement = accountStatement;
    }

    public List<AccountStatementRecord> getAccountStatement() {
        return accountStatement;
    }
}
