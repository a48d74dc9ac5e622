/*
 * Starts the back end: checks the schema, creates the DAOs and the services, wraps each service in
 * one transaction and its sender cache per call, starts the garbage collector and sets up the SMS
 * channel. main reads the settings file named by its argument and runs until the process is
 * stopped.
 */
package org.evdevia.fancymail.server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.aopalliance.intercept.MethodInterceptor;
import org.evdevia.fancymail.server.dao.jdbc.EMailSenderCacheInterceptor;
import org.evdevia.fancymail.server.dao.jdbc.JdbcEMailAttachmentDAO;
import org.evdevia.fancymail.server.dao.jdbc.JdbcEMailDAO;
import org.evdevia.fancymail.server.dao.jdbc.JdbcEMailRecipientDAO;
import org.evdevia.fancymail.server.dao.jdbc.JdbcEMailSenderDAO;
import org.evdevia.fancymail.server.dao.jdbc.JdbcSMSDAO;
import org.evdevia.fancymail.server.dao.jdbc.JdbcSMSDestinationDAO;
import org.evdevia.fancymail.server.dao.jdbc.JdbcSMSSenderDAO;
import org.evdevia.fancymail.server.dao.jdbc.SMSSenderCacheInterceptor;
import org.evdevia.fancymail.server.service.EMailService;
import org.evdevia.fancymail.server.service.SMSService;
import org.evdevia.fancymail.server.service.impl.DelegatingSMSChannel;
import org.evdevia.fancymail.server.service.impl.EMailServiceImpl;
import org.evdevia.fancymail.server.service.impl.GarbageCollector;
import org.evdevia.fancymail.server.service.impl.SMSServiceImpl;
import org.evdevia.fancymail.server.service.impl.SchemaChecker;
import org.evdevia.fancymail.sms.ISMSChannel;
import org.evdevia.fancymail.sms.SMPPChannel;
import org.evdevia.jdbc2xml.schema.MariaDBSchemaEngine;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.aop.jdbc.JdbcDAOSupport;
import org.mariadb.jdbc.MariaDbPoolDataSource;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.interceptor.MatchAlwaysTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * Every field is final and set once in the constructor, so a Server is fully wired as soon as it
 * exists.
 */
public class Server {

	/**
	 * The transactional, sender-caching proxy built in the constructor; getMailService hands out
	 * this proxy, never the bare EMailServiceImpl, so callers always pass through both
	 * interceptors.
	 */
	private final EMailService mailService;

	private final SMSService smsService;

	/**
	 * Not wrapped in any proxy; it chooses its backend from the sms.backend setting.
	 */
	private final DelegatingSMSChannel smsChannel;

	private final GarbageCollector garbageCollector;

	/**
	 * Builds everything in dependency order: the schema check first, then the DAOs and their links
	 * to each other, then the services with their limits, and only the finished proxies are handed
	 * to the collector. A missing or non-numeric integer setting throws from intSetting before the
	 * collector starts.
	 */
	public Server(DataSource dataSource, Properties settings, ServiceRegistry registry, ISMSChannel smppDelegate) {
		// Runs against the data source before any DAO is given it.
		new SchemaChecker(new MariaDBSchemaEngine()).provideDatasource(dataSource);

		JdbcEMailSenderDAO mailSenderDAO = new JdbcEMailSenderDAO();
		JdbcEMailRecipientDAO mailRecipientDAO = new JdbcEMailRecipientDAO();
		JdbcEMailDAO mailDAO = new JdbcEMailDAO();
		JdbcEMailAttachmentDAO mailAttachmentDAO = new JdbcEMailAttachmentDAO();
		JdbcSMSSenderDAO smsSenderDAO = new JdbcSMSSenderDAO();
		JdbcSMSDestinationDAO smsDestinationDAO = new JdbcSMSDestinationDAO();
		JdbcSMSDAO smsDAO = new JdbcSMSDAO();
		// All seven DAOs get the same data source that the transaction manager below is built on.
		for (JdbcDAOSupport dao : List.of(mailSenderDAO, mailRecipientDAO, mailDAO, mailAttachmentDAO, smsSenderDAO, smsDestinationDAO, smsDAO))
			dao.setDataSource(dataSource);
		// The e-mail DAO receives the very sender DAO whose get shares instances inside a cached
		// call, and the attachment DAO receives the e-mail DAO it resolves each attachment's mail
		// through.
		mailDAO.setRecipientDAO(mailRecipientDAO);
		mailDAO.setSenderDAO(mailSenderDAO);
		mailAttachmentDAO.setMailDAO(mailDAO);
		smsDAO.setDestinationDAO(smsDestinationDAO);
		smsDAO.setSenderDAO(smsSenderDAO);

		EMailServiceImpl mail = new EMailServiceImpl();
		mail.setMailDAO(mailDAO);
		mail.setMailSenderDAO(mailSenderDAO);
		mail.setMailAttachmentDAO(mailAttachmentDAO);
		// Each limit goes through intSetting, so a value written as " 5 " becomes 5.
		mail.setMaxBulkSize(intSetting(settings, "mail.maxBulkSize"));
		mail.setMaxRetries(intSetting(settings, "mail.maxRetries"));
		mail.setStaleTimeoutMinutes(intSetting(settings, "mail.staleTimeoutMinutes"));
		SMSServiceImpl sms = new SMSServiceImpl();
		sms.setSmsDAO(smsDAO);
		sms.setSmsSenderDAO(smsSenderDAO);
		sms.setMaxBulkSize(intSetting(settings, "sms.maxBulkSize"));
		sms.setMaxRetries(intSetting(settings, "sms.maxRetries"));
		sms.setStaleTimeoutMinutes(intSetting(settings, "sms.staleTimeoutMinutes"));

		// One interceptor instance serves both proxies; MatchAlwaysTransactionAttributeSource
		// gives every method of either service the default transaction attribute, so each service
		// call runs in a transaction.
		TransactionInterceptor transaction = new TransactionInterceptor(new DataSourceTransactionManager(dataSource),
				new MatchAlwaysTransactionAttributeSource());
		// In proxy the transaction advice is added before the cache advice, so the sender cache
		// lives for one call inside the transaction.
		mailService = proxy(EMailService.class, mail, transaction, new EMailSenderCacheInterceptor());
		smsService = proxy(SMSService.class, sms, transaction, new SMSSenderCacheInterceptor());

		// The channel is set up before the collector starts, so a bad backend stops no timer.
		smsChannel = new DelegatingSMSChannel();
		smsChannel.setSmsChannelMap(registry);
		smsChannel.setSmppDelegate(smppDelegate);
		smsChannel.setSmsBackend(settings.getProperty("sms.backend"));

		garbageCollector = new GarbageCollector();
		garbageCollector.setMailService(mailService);
		garbageCollector.setSmsService(smsService);
		garbageCollector.setTimeOfDay(settings.getProperty("gc.timeOfDay"));
		garbageCollector.setMonthsToKeep(intSetting(settings, "gc.monthsToKeep"));
		// Started last, so the collector only ever holds the proxies, never the bare service
		// objects.
		garbageCollector.start();
	}

	/**
	 * Trims before parsing, so " 30 " gives 30. A missing key makes getProperty return null and
	 * trim throw NullPointerException, and a non-numeric value throws NumberFormatException.
	 */
	private static int intSetting(Properties settings, String key) {
		return Integer.parseInt(settings.getProperty(key).trim());
	}

	/**
	 * Builds a JDK interface proxy that exposes only the given interface. Spring runs advice in
	 * the order it was added, so each call passes through the transaction, then the sender cache,
	 * then the target.
	 */
	private static <T> T proxy(Class<T> type, T target, MethodInterceptor transaction, MethodInterceptor senderCache) {
		ProxyFactory factory = new ProxyFactory(target);
		factory.setInterfaces(type);
		factory.addAdvice(transaction);
		factory.addAdvice(senderCache);
		return type.cast(factory.getProxy());
	}

	public EMailService getMailService() {
		return mailService;
	}

	public SMSService getSmsService() {
		return smsService;
	}

	public ISMSChannel getSmsChannel() {
		return smsChannel;
	}

	/**
	 * Stops only the garbage collector; the data source and the SMS channel are left as they are.
	 */
	public void stop() {
		garbageCollector.stop();
	}

	/**
	 * Expects the settings file path as the first argument; with none, args[0] throws
	 * ArrayIndexOutOfBoundsException before anything is built.
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		// The pool is built from the db.url setting alone; a fresh ServiceRegistry serves as the
		// channel map and a new SMPPChannel as the SMPP delegate.
		Server server = new Server(new MariaDbPoolDataSource(settings.getProperty("db.url")), settings, new ServiceRegistry(), new SMPPChannel());
		// main returns after this line; the hook stops the collector when the JVM shuts down.
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
	}
}
