/*
 * Stand-in for the host platform's AbstractValidator: checks the bills of an operation before its
 * transaction and records an error (the bill stops) or a warning (it goes on) per bill.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private OperateOption option;
    private final List<Object[]> messages = new ArrayList<>();

    public abstract void validate();

    /** The fields the validator needs loaded; the store loads whole bills. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    /** Host side: hands the validator the bills still valid and the operation's context. */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    /** Host side: {ExtendedDataEntity, Boolean error, String message} in the order added. */
    public List<Object[]> getMessages() {
        return messages;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new Object[] {dataEntity, Boolean.TRUE, message});
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new Object[] {dataEntity, Boolean.FALSE, message});
    }
}
