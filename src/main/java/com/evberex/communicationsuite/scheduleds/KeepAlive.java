/*
 * Builds a system status report on a fixed rate and sends it as a notification on the "keepAlive"
 * channel. The report is one JSON object holding database data and log file sizes, the email queue
 * status, free space per filesystem root, the server IP, the application version, engine run data
 * and version entries for other services. Several of these readings are also written back as
 * properties, ending with LastSystemCheckTime. If any step throws, the method instead queues an
 * alert mail on the "emailQueue" channel. The alert goes to system admin users, minus those the
 * email queue repository reports as already alerted by this service.
 */
package com.evberex.communicationsuite.scheduleds;

import com.evberex.communicationsuite.models.FreeDbSize;
import com.evberex.communicationsuite.models.entities.Engine.EngineInfoEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.notifications.INotification;
import com.evberex.communicationsuite.repositories.EmailQueueRepository;
import com.evberex.communicationsuite.repositories.interfaces.IFreeDbSizeRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.engine.IEngineRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PropertyUtil;
import com.evberex.communicationsuite.utilities.mail.MailUtility;

import java.io.File;
import java.io.FileReader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableAsync
public class KeepAlive {

    private PropertyUtil propertyUtil;
    private INotification notificationSenderService;
    private IFreeDbSizeRepository freeDbSizeRepository;
    private IPropertiesRepository propertiesRepository;
    private IEngineRepository engineRepository;
    private EmailQueueRepository emailQueueRepository;
    private IPermissionsRepository permissionsRepository;
    private MailUtility mailUtility;

    /**
     * Send a keep alive notification with system status information
     */
    @Async
    @Scheduled(fixedRateString = "#{keepAliveScheduleCalculator.calc()}")
    public void keepAliveMailSender() {
        // Carries the "content" and "header" entries that the notification service reads for the
        // keep-alive message.
        HashMap<String, Object> parameters = new HashMap<>();
        ArrayList<String> channelList = new ArrayList<>(Arrays.asList(new String[]{"keepAlive"}));
        String serverName = propertyUtil.getServerName();

        try {
            LoggerSupport.getLogger("KeepAlive").trace("Checking the server name");
            // A server name of "-" turns the job off: it returns before any query, property update
            // or notification.
            if(serverName.equals("-")) return;
            LoggerSupport.getLogger("KeepAlive").trace("Getting %AutoUpdater% key properties");
            // LIKE pattern, so it matches every property key that contains AutoUpdater anywhere;
            // the results feed auto_updater_info further down.
            List<Properties> autoUpdaterInfoList = propertiesRepository.getPropertiesByKeyLike("%AutoUpdater%");
            LoggerSupport.getLogger("KeepAlive").trace("Getting %EmailSender% key properties");
            List<Properties> emailSenderInfoList = propertiesRepository.getPropertiesByKeyLike("%EmailSender%");
            LoggerSupport.getLogger("KeepAlive").trace("Getting email queue status list");

            // Each element is expected to be an ArrayList; only its first item goes into the
            // email_queue array in the loop below.
            List<Object> emailQueueStatusList = emailQueueRepository.getDistByStatus(LocalDateTime.now());
            JSONArray emailQueue = new JSONArray();
            JSONObject info = new JSONObject();
            JSONObject free = new JSONObject();

            LoggerSupport.getLogger("KeepAlive").trace("Getting SystemCheckEmail key property");
            propertiesRepository.findByKey("SystemCheckEmail").getValue();
            LoggerSupport.getLogger("KeepAlive").trace("Getting SystemCheckTitleString key property");
            String mailHeader = propertiesRepository.findByKey("SystemCheckTitleString").getValue();
            List<File> files = getDrivers();
            List<FreeDbSize> list = freeDbSizeRepository.getFreeDbSize();
            FreeDbSize dbDiskInfo = freeDbSizeRepository.dbDiskSize();
            // The free-size query must return at least two rows, one typed "mdf" and one typed
            // "ldf". Whichever of the first two rows is "mdf" supplies the data file size. For
            // example, if row 0 is "ldf", the size comes from row 1. With fewer rows an
            // IndexOutOfBoundsException sends the run to the alert path.
            info.put("current_db_file_size", list.get(0).getType().equals("mdf") ?
                    list.get(0).getFileSize() : list.get(1).getFileSize());
            // Same selection as above, picking whichever of the first two rows is typed "ldf" as
            // the log file size.
            info.put("current_db_log_size", list.get(0).getType().equals("ldf") ?
                    list.get(0).getFileSize() : list.get(1).getFileSize());

            for (Object o : emailQueueStatusList) {
                // Unchecked cast: a row that is not an ArrayList throws ClassCastException, which
                // ends up in the alert path.
                List<Object> entity = (ArrayList<Object>) o;
                emailQueue.put(entity.get(0));
            }

            info.put("email_queue", emailQueue);

            LoggerSupport.getLogger("KeepAlive").trace("Updating DatabaseSize, DatabaseLogSize, FreeDiskSpaceForDb properties");
            // Repeats the mdf/ldf row selection so the stored properties match the sizes put in
            // the JSON, but as strings.
            propertiesRepository.updateByKey("DatabaseSize", list.get(0).getType().equals("mdf") ?
                    list.get(0).getFileSize().toString() : list.get(1).getFileSize().toString());
            propertiesRepository.updateByKey("DatabaseLogSize", list.get(0).getType().equals("ldf") ?
                    list.get(0).getFileSize().toString() : list.get(1).getFileSize().toString());
            propertiesRepository.updateByKey("FreeDiskSpaceForDb", dbDiskInfo.getFreeSpace().toString());

            // Free space is bytes divided by 1048576 (1024 * 1024), with integer division giving
            // whole MiB. For example, 5368709120 bytes gives 5120. The property key uses only the
            // first character of the root path plus the server name, so root "C:\" on server SRV1
            // becomes "FreeSpaceInDiskC (SRV1)".
            for (int i = 0; i < files.size(); i++) {
                free.put(files.get(i) + " (" + serverName + ")", files.get(i).getFreeSpace() / 1048576);
                propertiesRepository.createIfNotExistOrUpdate(
                        "FreeSpaceInDisk".concat(Character.toString(files.get(i).toString().charAt(0))).concat(" (" + serverName + ")"),
                        Long.toString(files.get(i).getFreeSpace() / 1048576));
            }

            LoggerSupport.getLogger("KeepAlive").trace("Check if disk name not equals -1 ");
            // A disk name of "-1" leaves free_disk_space_for_db out of the JSON, although
            // FreeDiskSpaceForDb was already updated above.
            if (!dbDiskInfo.getName().equals("-1")) {
                info.put("free_disk_space_for_db", dbDiskInfo.getFreeSpace());
            }

            LoggerSupport.getLogger("KeepAlive").trace("Getting NewWebIP key property");
            info.put("server_ip", propertiesRepository.findByKey("NewWebIP").getValue());

            // The manifest version is null when the package carries none, and "v".concat(null)
            // throws inside alterVersion. That failure sends control to the fallback below.
            try {
                LoggerSupport.getLogger("KeepAlive").trace("Getting version info");
                alterVersion(this.getClass().getPackage().getImplementationVersion());
                info.put("version", "v".concat(this.getClass().getPackage().getImplementationVersion()));
            } catch (Exception ignored) {
                // Fallback reads the version from pom.xml in the working directory. If that read
                // fails, the exception reaches the outer catch and the alert is sent.
                MavenXpp3Reader reader = new MavenXpp3Reader();
                try (FileReader fileReader = new FileReader("pom.xml")) {
                    Model model = reader.read(fileReader);
                    alterVersion(model.getVersion());
                    info.put("version", "v".concat(model.getVersion()));
                }
            }
            info.put("free_sizes_on_disks", free);

            List<EngineInfoEntity> engines = engineRepository.getEnginesInfo();

            LoggerSupport.getLogger("KeepAlive").trace("Write engine information if not empty");
            ArrayList<Map<String, Object>> engineList = new ArrayList<>();
            for (EngineInfoEntity engine : engines) {
                Map<String, Object> engineInfo = new HashMap<>();
                engineInfo.put("name", engine.getEngineName());
                engineInfo.put("frequency", engine.getFrequency());
                engineInfo.put("last_execution_duration", engine.getLastExecDuration());
                engineInfo.put("last_run", engine.getLastDate());
                engineList.add(engineInfo);
            }

            LoggerSupport.getLogger("KeepAlive").trace("Write auto updater information if not empty");
            // The server label is the key up to its last comma plus ")". For example,
            // "AutoUpdater(HOST,2)" becomes "AutoUpdater(HOST)". A key with no comma makes
            // substring(0, -1) throw, which triggers the alert path.
            if (autoUpdaterInfoList.size() > 0) {
                ArrayList<Map<String, Object>> autoUpdaterList = new ArrayList<>();
                for (Properties properties : autoUpdaterInfoList) {
                    Map<String, Object> autoUpdater = new HashMap<>();
                    autoUpdater.put("server", properties.getKey().substring(0, properties.getKey().lastIndexOf(",")).concat(")"));
                    autoUpdater.put("version", properties.getValue());
                    autoUpdaterList.add(autoUpdater);
                }
                info.put("auto_updater_info", autoUpdaterList);
            }

            LoggerSupport.getLogger("KeepAlive").trace("Write email sender information if not empty");
            // Built the same way as the auto updater list; the key is still cut at its last comma.
            if (emailSenderInfoList.size() > 0) {
                ArrayList<Map<String, Object>> emailSenderList = new ArrayList<>();
                for (Properties properties : emailSenderInfoList) {
                    Map<String, Object> emailSender = new HashMap<>();
                    emailSender.put("server", properties.getKey().substring(0, properties.getKey().lastIndexOf(",")).concat(")"));
                    emailSender.put("version", properties.getValue());
                    emailSenderList.add(emailSender);
                }
                info.put("email_sender_info", emailSenderList);
            }

            // Unlike the updater lists, engine_info is always present, as an empty array when no
            // engines are returned.
            info.put("engine_info", engineList);

            LoggerSupport.getLogger("KeepAlive").trace("Set notification information and send notification");
            parameters.put("content", info.toString());
            parameters.put("header", mailHeader);
            // Sending happens before LastSystemCheckTime is written, so that property only
            // advances when the send did not throw.
            notificationSenderService.sendNotification(channelList, parameters);

            LoggerSupport.getLogger("KeepAlive").trace("Updating LastSystemCheckTime property");
            LocalDateTime now = LocalDateTime.now();
            // Stored as ISO local date-time with a space instead of T and no fraction.
            // LocalDateTime.toString leaves out the seconds field when seconds are zero, giving
            // "yyyy-MM-dd HH:mm".
            this.propertiesRepository.updateByKey("LastSystemCheckTime", now.withNano(0).toString().replace("T", " "));

            LoggerSupport.getLogger("KeepAlive").debug("KeepAlive has runned.");
        } catch (Exception e) {
            // Any exception from the steps above lands here, not only SMTP failures.
            LoggerSupport.getLogger("KeepAlive").debug("Keep Alive mail cannot send. Server cannot connect to SMTP. Message :: " + e.getMessage());
            ArrayList<String> emailQueueChannel = new ArrayList<>(Arrays.asList("emailQueue"));
            HashMap<String, Object> alertEmailParameters = new HashMap<>();
            // Recipients are users with system admin read permission on the settings.properties
            // page. removeAll drops every id the queue reports as already alerted, so the returned
            // list must be mutable.
            List<Integer> usersToAlert = permissionsRepository.getUsersWithSystemAdminPermissionForReadingByPageId("settings.properties");
            List<Integer> usersThatAlertedWithinOneDay = emailQueueRepository.getAlertedUsersByKeepAliveService();
            usersToAlert.removeAll(usersThatAlertedWithinOneDay);

            // Recipients are passed as userId0 to userId(N-1) together with userCount N. If
            // everyone was already alerted, userCount is 0 and the notification is still sent.
            for (int i = 0; i < usersToAlert.size(); i++) {
                alertEmailParameters.put("userId" + i, usersToAlert.get(i));
            }

            alertEmailParameters.put("userCount", usersToAlert.size());
            alertEmailParameters.put("content", mailUtility.buildContent(Mail.builder()
                    .header("Keep Alive Mail Can Not Send")
                    .contentHeader("Keep Alive Mail Can Not Send")
                    .contentBody("Keep alive can not send, please contact support team.")
                    .build()));

            alertEmailParameters.put("header", "Keep Alive Mail Can Not Send");
            notificationSenderService.sendNotification(emailQueueChannel, alertEmailParameters);
        }
    }

    /**
     * Return any existing root drives in a list
     *
     * @return list of File object
     */
    public List<File> getDrivers() {
        // Returns an empty list when listRoots yields null or no roots. Otherwise the list is a
        // fixed-size Arrays.asList view of the array.
        File[] drivers = File.listRoots();

        if (drivers != null && drivers.length > 0)
            return Arrays.asList(drivers);

        return new ArrayList<>();
    }

    /**
     * Write version info to database base on UI and Application version
     *
     * @param version Application version
     */
    private void alterVersion(String version) {
        // The value is stored with a "v" prefix; whether the property is inserted or updated is
        // left to the repository's alterVersion.
        Properties property = Properties.builder()
                .key("Application Version")
                .value("v".concat(version))
                .description("Version of Both Application and UI")
                .groupName("Version")
                .type((short) 0)
                .orderNo(10)
                .build();

        this.propertiesRepository.alterVersion(property);
    }

    public KeepAlive(final PropertyUtil propertyUtil,
                     final INotification notificationSenderService,
                     final IFreeDbSizeRepository freeDbSizeRepository,
                     final IPropertiesRepository propertiesRepository,
                     final IEngineRepository engineRepository,
                     final EmailQueueRepository emailQueueRepository,
                     final IPermissionsRepository permissionsRepository,
                     final MailUtility mailUtility) {
        this.propertyUtil = propertyUtil;
        this.notificationSenderService = notificationSenderService;
        this.freeDbSizeRepository = freeDbSizeRepository;
        this.propertiesRepository = propertiesRepository;
        this.engineRepository = engineRepository;
        this.emailQueueRepository = emailQueueRepository;
        this.permissionsRepository = permissionsRepository;
        this.mailUtility = mailUtility;
    }
}
