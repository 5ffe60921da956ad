package com.quarevan.shared.domain.configuration.modelcontrollers;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.IconInfo;
import com.quarevan.shared.data.NewTabData;
import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.data.PanelToolbar;
import com.quarevan.shared.domain.configuration.ClipboardObject;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.ConfigurationImage;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IApplicationPresentation;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.INotificationDefinition;
import com.quarevan.shared.domain.configuration.elements.IProcessDefinition;
import com.quarevan.shared.domain.configuration.elements.IServiceDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.utils.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.openadaptor.util.DateTimeHolder;

/**
 * Base class for all model controllers
 */
public abstract class AbstractModelController
{
	protected IModelChangeEngine 	m_modelEngine;
	protected IConfigurationElement m_element;

	public void initialise(IConfigurationElement element, IModelChangeEngine modelEngine)
	{
		m_modelEngine = modelEngine;
		m_element = element;
	}

	/**
	 * Create the correct model controller instance for the specified element (the model
	 * controller class is obtained from the element). Returns null if element does not
	 * use a model controller.
	 * 
	 * @param element - element to locate the model controller for
	 * @param engine - model change engine to pass onto model controller
	 * @return the initialised model controller, or null
	 */
	public static IElementModelController createModelController(IConfigurationElement element, IModelChangeEngine engine)
	{
		if (element == null)
			return null;

		// Elements that return no class name have no model controller.
		String className = element.getModelControllerClassName();
		if (className == null)
			return null;

		try
		{
			// The class needs a public no-argument constructor. Any failure while loading,
			// creating or initialising it is swallowed, so the caller sees null, the same as for a
			// class that does not implement the interface.
			Class c = Class.forName(className);
			Object o = c.newInstance();
			if (!(o instanceof IElementModelController))
				return null;

			IElementModelController iemc = (IElementModelController)o;
			iemc.initialise(element, engine);

			return iemc;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Get the configuration element for this model controller
	 * @return the configuration element
	 */
	public IConfigurationElement getConfigurationElement()
	{
		return m_element;
	}

	/**
	 * Delete the element belonging to this model controller from the model.
	 * @throws Exception
	 */
	public void deleteFromModel() throws Exception
	{
		m_modelEngine.removeElement(m_element);
	}

	/**
	 * Create clipboard object for this element. Returns null if operation not successful.
	 */
	public ClipboardObject copyToClipboard(IResourceProvider resourceProvider)
	{
		// Create an independent copy of the element
		IConfigurationElement copy = m_element.deepCopy();
		// The copy is given the original's parent so it keeps the same position in the model.
		copy.setParent(m_element.getParent());

		// Fetch up all resources for the copied element
		copy.setResourceProvider(resourceProvider, true);
		try
		{
			// Resources are fetched into the copy now, so the clipboard object no longer depends
			// on the source. If a resource is unavailable, nothing is copied.
			copy.fetchResources();
		}
		catch (ResourceUnavailableException e)
		{
			System.err.println(e.getMessage());
			return null;
		}

		ElementKey modelKey = ConfigurationModelUtils.getModelKey(m_element);
		// Records the original's model key so a paste can tell where the element came from.
		return new ClipboardObject(copy, modelKey, null);
	}

	public void addLocaleStrings(HashSet strings)
	{
		// By default, do nothing
	}

	/**
	 * Paste a copy of the element into the domain version.
	 * 
	 * @param pasteVersion - domain version to paste into
	 * @param elemToPaste - element to paste
	 * @param category - category if explicitly set
	 * @param modelKey - model key of the paste position
	 * @param modelEngine - model change engine to put the element into
	 * @throws Exception
	 */
	public static void pasteIntoDomainVersion(IDomainVersion pasteVersion, IConfigurationElement elemToPaste,
		String category, ElementKey modelKey, IModelChangeEngine modelEngine) throws Exception
	{
		// Each paste works on a fresh copy, so the same clipboard element can be pasted more than
		// once without two model entries sharing one instance.
		IConfigurationElement copy = elemToPaste.deepCopy();

		// Handle category
		if (category != null)
		{
			copy.setCategory(category);
		}

		pasteElement(pasteVersion, copy, modelKey, modelEngine);
	}

	/**
	 * Paste element into the domain version (used by pasteIntoDomainVersion), renaming
	 * it if an element with the same name already exists.
	 * @param pasteVersion
	 * @param elemToPaste
	 * @param modelKey
	 * @param modelEngine
	 * @throws Exception
	 */
	protected static void pasteElement(IDomainVersion pasteVersion, IConfigurationElement elemToPaste, 
		ElementKey modelKey, IModelChangeEngine modelEngine) throws Exception
	{
		// The last segment of this key is the element name. The rename loop below overwrites it in
		// place.
		ElementKey domainVersionKey = ConfigurationModelUtils.constructElementKey(modelKey);
		if (domainVersionKey == null)
		{
			throw new Exception("Internal error: invalid paste position.");
		}

		// Handle naming
		if (pasteVersion.getElement(domainVersionKey) != null)
		{
			// Attempt to rename
			boolean found = false;
			String oldName = elemToPaste.getName();
			String newName = oldName;
			// Tries suffixes 1 to 99999 in order. If "Report" is taken, it tries "Report1", then
			// "Report2", and takes the first free name.
			for (int i=1; i<100000; i++)
			{
				newName = oldName + i;
				domainVersionKey.m_key[domainVersionKey.m_key.length - 1] = newName;
				if (pasteVersion.getElement(domainVersionKey) == null)
				{
					found = true;
					elemToPaste.setName(newName);
					break;
				}
			}
			
			if (!found)
			{
				throw new Exception("Object with the same name " + oldName + " already exists");
			}
		}
		
		// Recalculate modelKey in case element was renamed
		modelKey = ConfigurationModelUtils.constructModelKey(domainVersionKey, pasteVersion);

		// The element is stored under the key rebuilt from the final name.
		modelEngine.putElement(modelKey, elemToPaste);
	}
	
	/**
	 * Replaces oldElement when given, otherwise adds newElement as a new entry. The key is always
	 * built from the new name, and a rename is recorded only when rem is not null.
	 */
	protected IConfigurationElement addOrReplaceElement(String key, IConfigurationElement oldElement,
		IConfigurationElement newElement, RenamedElements rem, IDomainVersion domainVersion,
		IModelChangeEngine modelEngine) throws Exception
	{
		ElementKey modelKey = null;
		
		if (oldElement != null)
		{
			// Element already exists, so replace it.
			boolean wasRenamed = !oldElement.getName().equals(newElement.getName());

			// Construct the model key for the element under its new name
			modelKey = ConfigurationModelUtils.constructModelKey(key, newElement.getName(),
				domainVersion);
			modelEngine.replaceElement(oldElement, newElement, modelKey);

			// Update informational structure
			if (rem != null)
			{
				if (wasRenamed)
				{
					addRenamedElement(oldElement, newElement, rem);
				}
			}

		}
		else
		{
			// Element does not exist yet, so put into the model
			modelKey = ConfigurationModelUtils.constructModelKey(key, newElement.getName(),
				domainVersion);
			modelEngine.putElement(modelKey, newElement);
		}
		
		// Applies to both the add and the replace path.
		newElement.setLastChanged(new DateTimeHolder(new Date()));
		
		return newElement;
	}
	
	/**
	 * Brings the image elements in line with the given image names. An update type 2 image is
	 * reloaded from its file. An unknown icon is read from disk and added. Then every update mark
	 * is cleared, and type 3 images that are no longer used are removed. A missing file throws.
	 */
	protected void updateImages(HashSet imageNames, IDomainVersion domainVersion)
		throws Exception
	{
		Iterator iter = imageNames.iterator();
		while (iter.hasNext())
		{
			String imageName = (String)iter.next();
			IconInfo ii = IconInfo.fromString(imageName);
			// Names that give no icon name are skipped.
			if (ii.m_iconName != null)
			{
				// See whether this one is currently in the domain version
				ConfigurationImage image = domainVersion.getImage(ii.m_iconName);
				if (image != null)
				{
					ElementUpdateInfo info = image.getUpdateInfo();
					// Update type 2: replace the image with the current file contents
					if (info != null && (info.getUpdateType() == ElementUpdateInfo.MODIFY))
					{
						// The update mark is cleared before the file check, so it is already gone
						// if the file turns out to be missing.
						image.setUpdateInfo(null, true);

						// Check specified file exists
						File file = new File(ii.m_iconName);
						if (!file.exists())
						{
							throw new Exception("Unable to find image file " + ii.m_iconName);
						}

						byte[] fileData = FileUtils.readFile(ii.m_iconName);
						ConfigurationImage newImage = new ConfigurationImage();
						newImage.setImageResource(new BinaryResource(file.getName(), fileData));
						newImage.setName(ii.m_iconName);
						newImage.setImageResource(new BinaryResource(file.getName(), fileData));

						ElementKey modelKey = ConfigurationModelUtils.constructModelKey("Images",
							ii.m_iconName, domainVersion);
						m_modelEngine.replaceElement(image, newImage, modelKey);
					}
				}
				else
				{
					// Add the new image
					File file = new File(ii.m_iconName);
					if (!file.exists())
					{
						throw new Exception("Unable to find image file " + ii.m_iconName);
					}

					byte[] fileData = FileUtils.readFile(ii.m_iconName);
					image = new ConfigurationImage();
					image.setName(ii.m_iconName);
					image.setImageResource(new BinaryResource(file.getName(), fileData));

					ElementKey modelKey = ConfigurationModelUtils.constructModelKey("Images",
						ii.m_iconName, domainVersion);
					m_modelEngine.putElement(modelKey, image);
				}
			}
		}

		// Now go through all images currently in the domain version, clearing their
		// update info and collecting unused ones marked for deletion
		Map images = domainVersion.getImages();
		if (images != null)
		{
			// Removals are collected first and done after the loop, so the images map is not
			// changed while its values are being iterated.
			Vector toDelete = new Vector();

			Iterator iter1 = images.values().iterator();
			while (iter1.hasNext())
			{
				ConfigurationImage image = (ConfigurationImage)iter1.next();
				ElementUpdateInfo info = image.getUpdateInfo();
				if (info != null)
				{
					// Update type 3: image is marked for deletion
					if (info.getUpdateType() == ElementUpdateInfo.DELETE)
					{
						// Delete only if no longer used
						if (!imageUsed(image.getName(), domainVersion))
						{
							ElementKey modelKey = ConfigurationModelUtils.constructModelKey("Images",
								image.getName(), domainVersion);
							toDelete.add(modelKey);
						}

					}

					// Every mark is cleared, including on deleted or still-used type 3 images, so
					// each mark is acted on once.
					image.setUpdateInfo(null, true);
				}
			}

			// Now delete any images we found above that are no longer used
			Iterator iter2 = toDelete.iterator();
			while (iter2.hasNext())
			{
				ElementKey modelKey = (ElementKey)iter2.next();
				m_modelEngine.removeElement(modelKey);
			}
		}
	}

	/**
	 * A null collection adds nothing. The set removes duplicate names.
	 */
	protected static void collectImageNamesFromOperations(Collection operations, HashSet imageNames)
	{
		if (operations == null)
		{
			// Nothing to collect
			return;
		}

		Iterator it = operations.iterator();
		while (it.hasNext())
		{
			PanelOperation oper = (PanelOperation)it.next();
			String imageName = oper.getImageName();
			if (imageName != null)
			{
				imageNames.add(imageName);
			}

			// Add image from New Tab Settings, which is not part of the image name attribute
			// of the PanelOperation
			NewTabData ntd = oper.getNewTabSettings();
			if (ntd != null && ntd.m_imageName != null)
			{
				imageNames.add(ntd.m_imageName);
			}
		}
	}
	
	protected static void collectImageNamesFromPanelOperations(Vector opers, HashSet imageNames)
	{
		if (opers == null)
		{
			return;
		}
		
		Iterator it = opers.iterator();
		while (it.hasNext())
		{
			PanelOperation oper = (PanelOperation)it.next();
			String imageName = oper.getImageName();
			if (imageName != null)
			{
				imageNames.add(imageName);
			}
		}
	}
	
	protected static void collectImageNamesFromPanelToolbars(Vector toolbars, HashSet imageNames)
	{
		if (toolbars == null)
			return;
		
		Iterator it = toolbars.iterator();
		while (it.hasNext())
		{
			PanelToolbar tb = (PanelToolbar)it.next();
			Vector items = tb.getToolbarItems();
			if (items != null)
			{
				Iterator iter = items.iterator();
				while (iter.hasNext())
				{
					PanelToolbar.ToolbarItem item = (PanelToolbar.ToolbarItem)iter.next();
					if (item.m_groupImageName != null)
					{
						imageNames.add(item.m_groupImageName);
					}
				}
			}
		}
	}
	
	protected static void collectImageNamesFromPanelHeader(PanelHeader header, HashSet imageNames)
	{
		if (header != null)
		{
			String imageName = header.getImageName();
			if (imageName != null)
			{
				imageNames.add(imageName);
			}
		}
	}

	/**
	 * Only entity definitions and queries are searched. An image referenced from any other element
	 * counts as unused.
	 */
	private boolean imageUsed(String imageName, IDomainVersion domainVersion)
	{
		// Search all entities using this image name
		Map ents = domainVersion.getEntityDefinitions();
		if (ents != null)
		{
			Iterator iter = ents.values().iterator();
			while (iter.hasNext())
			{
				IEntityDefinition ent = (IEntityDefinition)iter.next();
				HashSet imageNames = new HashSet();
				EntityModelController.collectImages(ent, imageNames);
				if (imageNames.contains(imageName))
				{
					return true;
				}
			}
		}

		// Search all queries using this image name
		Map queries = domainVersion.getQueries();
		if (queries != null)
		{
			Iterator iter = queries.values().iterator();
			while (iter.hasNext())
			{
				Query q = (Query)iter.next();
				HashSet imageNames = new HashSet();
				QueryModelController.collectImages(q, imageNames);
				if (imageNames.contains(imageName))
				{
					return true;
				}
			}
		}

		return false;
	}

	private static void addRenamedElement(IConfigurationElement oldElement, 
		IConfigurationElement newElement,
		RenamedElements rem)
	{
		RenamedElements.RenamedElement re =
			new RenamedElements.RenamedElement(oldElement.getName(), newElement.getName(),
				null, null);
		// Checks run in this order and the first matching type wins. Element types not listed here
		// are not recorded.
		if (oldElement instanceof IEntityDefinition)
		{
			rem.m_entities.add(re);
		}
		else if (oldElement instanceof IProcessDefinition)
		{
			rem.m_processes.add(re);
		}
		else if (oldElement instanceof Query)
		{
			rem.m_queries.add(re);
		}
		else if (oldElement instanceof IDocTemplateDefinition)
		{
			rem.m_docTemplates.add(re);
		}
		else if (oldElement instanceof IApplicationPresentation)
		{
			rem.m_appPresentations.add(re);
		}
		else if (oldElement instanceof AccessLevel)
		{
			rem.m_accessLevels.add(re);
		}
		else if (oldElement instanceof IServiceDefinition)
		{
			rem.m_services.add(re);
		}
		else if (oldElement instanceof EntityGroup)
		{
			rem.m_groups.add(re);
		}
		else if (oldElement instanceof INotificationDefinition)
		{
			rem.m_notifications.add(re);
		}
	}

}
