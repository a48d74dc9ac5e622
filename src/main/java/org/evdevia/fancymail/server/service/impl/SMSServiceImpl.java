/*
 * Stores SMS senders and queued SMS messages through the two DAOs, and hands out batches of
 * messages for a sending loop to transmit. insertSMS queues a message with status 1 and resolves
 * its sender by source number. getSMSesToSend then picks up to maxBulkSize messages, and after
 * each attempt the caller passes the message back to reportSMSTransmissionAttempt. The setters
 * must all run before any service method, since every path reads the DAOs or limits they set.
 */
package org.evdevia.fancymail.server.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.evdevia.fancymail.server.api.SMSDTO;
import org.evdevia.fancymail.server.api.SMSDestinationDTO;
import org.evdevia.fancymail.server.api.SMSSenderDTO;
import org.evdevia.fancymail.server.dao.SMSDAO;
import org.evdevia.fancymail.server.dao.SMSSenderDAO;
import org.evdevia.fancymail.server.entities.SMS;
import org.evdevia.fancymail.server.entities.SMSRecipient;
import org.evdevia.fancymail.server.entities.SMSSender;
import org.evdevia.fancymail.server.service.SMSService;
import org.evdevia.fancymail.sms.ISMS;
import org.evdevia.fancymail.sms.SMSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMSServiceImpl implements SMSService {

    private static final Logger log = LoggerFactory.getLogger(SMSServiceImpl.class);

    private SMSSenderDAO smsSenderDAO;
    private SMSDAO smsDAO;
    /**
     * Upper bound on messages returned by each DAO query in getSMSesToSend.
     */
    private int maxBulkSize;
    private int maxRetries;
    /**
     * When positive, getSMSesToSend claims rows with locking reads and can reclaim stalled ones;
     * zero or less switches to plain reads.
     */
    private int staleTimeoutMinutes;

    public void setSmsSenderDAO(SMSSenderDAO smsSenderDAO) {
        this.smsSenderDAO = smsSenderDAO;
    }

    public void setSmsDAO(SMSDAO smsDAO) {
        this.smsDAO = smsDAO;
    }

    public void setMaxBulkSize(int maxBulkSize) {
        this.maxBulkSize = maxBulkSize;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setStaleTimeoutMinutes(int staleTimeoutMinutes) {
        this.staleTimeoutMinutes = staleTimeoutMinutes;
    }

    @Override
    public SMSSender getSenderBySourceNumber(String sourceNumber) {
        return smsSenderDAO.getBySourceNumber(sourceNumber);
    }

    @Override
    public List<SMSSender> getAllSMSSenders() {
        return smsSenderDAO.getAll();
    }

    @Override
    public SMSSender insertSender(SMSSenderDTO sender) {
        SMSSender entity = new SMSSender();
        entity.setPersonalName(sender.getPersonalName());
        entity.setSourceNumber(sender.getSourceNumber());
        return smsSenderDAO.save(entity);
    }

    @Override
    public SMSSender updateSender(SMSSenderDTO sender) {
        SMSSender entity = smsSenderDAO.getBySourceNumber(sender.getSourceNumber());
        entity.setPersonalName(sender.getPersonalName());
        smsSenderDAO.update(entity);
        return entity;
    }

    @Override
    public void updateSenders(Collection<SMSSenderDTO> senders) {
        for (SMSSenderDTO sender : senders) {
            updateSender(sender);
        }
    }

    @Override
    public SMS insertSMS(SMSDTO sms) {
        SMS entity = new SMS();
        // The sender is resolved from its source number string, so it must already exist through
        // insertSender.
        entity.setSender(getSenderBySourceNumber(sms.getSender()));
        entity.setCreated(new Date());
        entity.setText(sms.getText());
        // Status 1 is the state the first query in getSMSesToSend looks for, which queues this
        // message for sending.
        entity.setStatus(1);

        List<SMSRecipient> recipients = new ArrayList<SMSRecipient>();
        for (SMSDestinationDTO destinationDTO : sms.getDestinations()) {
            SMSRecipient recipient = new SMSRecipient();
            recipient.setDestinationNumber(destinationDTO.getDestNumber());
            recipient.setPersonalName(destinationDTO.getPersonalName());
            recipients.add(recipient);
        }
        entity.setRecipients(recipients);
        return smsDAO.save(entity);
    }

    public Collection<? extends ISMS> getSMSesToSend() throws SMSException {
        List<SMS> ret;
        // Each query runs only if the previous one returned nothing: status 1 first, then send
        // errors, then stalled sends.
        if (staleTimeoutMinutes > 0) {

            ret = smsDAO.getAllByStatusForUpdate(1, maxBulkSize);
            if (ret == null || ret.size() <= 0) {
                ret = smsDAO.getAllByStatusForUpdate(SMS.SMS_STATUS_SENDERROR, maxBulkSize);
            }

            Date now = new Date();
            // Messages last marked as sending before this point count as stalled; for example 15
            // minutes gives 900000 ms before now.
            Date watermark = new Date(now.getTime() - ((long) staleTimeoutMinutes * 60L * 1000L));
            if (ret == null || ret.size() <= 0) {
                ret = smsDAO.getStaleSending(watermark, maxBulkSize);
            }

            // Stamping every claimed row with the same time and saving the batch marks them as in
            // progress, so the stale query skips them until the timeout passes.
            ret.stream().forEach(sms -> sms.setSendingState(now));
            smsDAO.updateBatch(ret);

        } else {
            ret = smsDAO.getAllByStatus(1, maxBulkSize);
            if (ret == null || ret.size() <= 0) {
                ret = smsDAO.getAllByStatus(SMS.SMS_STATUS_SENDERROR, maxBulkSize);
            }
        }

        if (ret.size() > 0) {
            log.info(ret.stream().map(n -> String.valueOf(n)).collect(Collectors.joining("\n  ", "SMSes to process are [", "]")));
        } else if (log.isDebugEnabled()) {
            log.debug("Found no SMSes to process");
        }

        return ret;
    }

    public void reportSMSTransmissionAttempt(ISMS iSms) {
        // The cast requires that callers pass back the SMS entities this service returned.
        SMS sms = (SMS)iSms;
        // With maxRetries 3, an error count of 4 moves the message to status 4, which neither
        // status query in getSMSesToSend selects; a count of 3 keeps it as a send error for
        // another attempt.
        if (sms.getStatus() == SMS.SMS_STATUS_SENDERROR && sms.getErrorCount() > maxRetries) {
            sms.setStatus(4);
        }
        smsDAO.update(sms);
    }

    @Override
    public int deleteOutdatedSMSs(Date watermark) {
        List<Long> ids = smsDAO.getOutdatedIds(watermark);
        // Returns the number of ids gathered, not a count reported by the delete.
        smsDAO.deleteByIds(ids);
        return ids.size();
    }

    @Override
    public List<SMS> getAllSMSInRange(Date from, Date to) {
        return smsDAO.getAllInRange(from, to);
    }

    @Override
    public List<SMS> getAllSMSInRangeForSender(String sender, Date from, Date to) {
        return smsDAO.getAllForSender(sender, from, to);
    }

    @Override
    public List<SMS> getAllSMSInRangeForRecipient(String recipient, Date from, Date to) {
        return smsDAO.getAllForRecipient(recipient, from, to);
    }

    @Override
    public List<SMS> getAllSMSInRangeForSenderRecipient(String sender, String recipient, Date from, Date to) {
        return smsDAO.getAllForSenderRecipient(sender, recipient, from, to);
    }

}
