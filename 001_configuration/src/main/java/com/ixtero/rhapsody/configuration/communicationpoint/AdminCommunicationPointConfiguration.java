/*
 * Declares the editable view of a communication point configuration on top of the runtime view it
 * extends. The setters and add/remove methods change the display name, admin properties, startup
 * state, receiving routes, notification schemes and owning configuration, and
 * setAuxiliaryFilesChanged records an auxiliary file change. The is...Changed queries report which
 * kinds of pending edit exist, and save returns a runtime configuration.
 */
package com.ixtero.rhapsody.configuration.communicationpoint;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.StartupState;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.module.ComponentTypeCreationException;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointException;
import com.ixtero.rhapsody.notification.NotificationScheme;
import com.ixtero.rhapsody.taskscheduler.TaskSchedulerService;

import java.util.Set;

/**
 * Editable configuration of a communication point.
 */
public interface AdminCommunicationPointConfiguration extends RuntimeCommunicationPointConfiguration {

   void setDisplayName(String displayName);

   void addAdminProperty(String name, Object value);

   void removeAdminProperty(String name);

   void setStartupState(StartupState state);

   void setConfiguration(ConfigurationImpl configuration);

   void addReceivingRoute(ManagedRoute route);

   void removeReceivingRoute(ManagedRoute route);

   void setNotificationSchemes(Set<NotificationScheme> notificationSchemes);

   void setAuxiliaryFilesChanged();

   RuntimeCommunicationPointConfiguration save();

   boolean isChanged();

   boolean isConfigurationChanged();

   boolean isAdminPropertiesChanged();

   boolean isMetaInformationChanged();

   /**
    * Takes a task scheduler and can fail with a component creation error, an interruption or a
    * communication point error.
    */
   void testCommunicationPointConfiguration(TaskSchedulerService taskSchedulerService)
         throws ComponentTypeCreationException, InterruptedException, CommunicationPointException;

}
