/*
 * Builds the shell commands for a generic VCS integration from command-line templates that are
 * read once, when the factory is constructed. The templates come from the project's persistent
 * properties if the project enables its own settings, and from the workspace preference store
 * otherwise. Four query commands run with no arguments and return their output lines as absolute
 * paths under the root. The add and commit commands fill in the commit message and list-file
 * tokens, optionally writing the arguments to a list file that is deleted after the run. The
 * content command passes one path and returns the raw output.
 */
package jetbrains.teamcity.vcs.generic;

import com.jetbrains.teamcity.vcs.CommandLineArguments;
import com.jetbrains.teamcity.vcs.ETeamException;
import com.jetbrains.teamcity.vcs.IVCSCommand;
import com.jetbrains.teamcity.vcs.IVCSCommandFactory;
import com.jetbrains.teamcity.vcs.NativeCommandExecutor;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.jetbrains.annotations.NotNull;

/**
 The command factory. Builds VCS commands from command line templates taken
 either from the project settings or from the workspace preferences.

 The command must follow the notation:

 1. "$ cmd" - standard notation for executing a command from a command line
 2. "$ cmd {file_list}" - use a file containing the list of resources to be processed
 3. "$ cmd {commit_message}" - use this commit message

 The commands are started in the given root directory.
 */
public class CommandFactory implements IVCSCommandFactory {

    /**
     * Name of the list file created in the root directory; it also replaces the {file_list} token,
     * so the command reads it by a path relative to the root.
     */
    private static final String COMMIT_LIST_FILE = "commit.lst"; //$NON-NLS-1$

    private static final String COMMIT_MESSAGE_TOKEN = "{commit_message}"; //$NON-NLS-1$

    private static final String COMMIT_LIST_TOKEN = "{file_list}"; //$NON-NLS-1$

    private final GenericCommandRead myNewCommand;

    private final GenericCommandRead myModifiedCommand;

    private final GenericCommandRead myDeletedCommand;

    private final GenericCommandRead myConflictCommand;

    private final IVCSCommand myAddCommand;

    private final IVCSCommand myCommitCommand;

    private final IVCSCommand myGetContentCommand;

    /**
     * Holds the list file of the latest add or commit run; both anonymous commands assign it, and
     * each deletes it in its own finally block.
     */
    private File myListFile;

    public CommandFactory(final IProject project) {
        super();
        final Debug debug = Debug.getInstance();
        final IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
        // Each template starts empty, so if a CoreException stops the reads partway, the templates
        // not yet read stay empty strings.
        String conflictCommand = ""; //$NON-NLS-1$
        String deletedCommand = ""; //$NON-NLS-1$
        String modifiedCommand = ""; //$NON-NLS-1$
        String newCommand = ""; //$NON-NLS-1$
        String addCommand = ""; //$NON-NLS-1$
        String commitCommand = ""; //$NON-NLS-1$
        String content = ""; //$NON-NLS-1$
        try {
            // Boolean.valueOf is true only for "true" in any letter case, so a missing property
            // (null) selects the workspace preferences.
            final boolean specificEnabled = Boolean
                .valueOf(project.getPersistentProperty(Constants.ProjectProps.CLTI_ENABLE_PROJECTS_PROPS_KEY));
            if (specificEnabled) {
                // Project values are used exactly as stored, without the trim applied to the
                // preference values below.
                newCommand = project.getPersistentProperty(Constants.ProjectProps.CLTI_NEW_KEY);
                modifiedCommand = project.getPersistentProperty(Constants.ProjectProps.CLTI_MODIFIED_KEY);
                conflictCommand = project.getPersistentProperty(Constants.ProjectProps.CLTI_CONFLICT_KEY);
                deletedCommand = project.getPersistentProperty(Constants.ProjectProps.CLTI_DELETED_KEY);
                addCommand = project.getPersistentProperty(Constants.ProjectProps.CLTI_ADD_KEY);
                commitCommand = project.getPersistentProperty(Constants.ProjectProps.CLTI_COMMIT_KEY);
                content = project.getPersistentProperty(Constants.ProjectProps.CLTI_FETCH_CONTENT);
                debug.log(Debug.DEBUG_PLATFORM,
                    String.format("Used Projects settings for command generation for %s", project)); //$NON-NLS-1$
            } else {
                conflictCommand = preferences.getString("jetbrains.teamcity.vcs.generic.conflict") //$NON-NLS-1$
                    .trim();
                deletedCommand = preferences.getString("jetbrains.teamcity.vcs.generic.deleted") //$NON-NLS-1$
                    .trim();
                modifiedCommand = preferences.getString("jetbrains.teamcity.vcs.generic.modified") //$NON-NLS-1$
                    .trim();
                newCommand = preferences.getString("jetbrains.teamcity.vcs.generic.new").trim(); //$NON-NLS-1$
                addCommand = preferences.getString("jetbrains.teamcity.vcs.generic.add").trim(); //$NON-NLS-1$
                commitCommand = preferences.getString("jetbrains.teamcity.vcs.generic.commit") //$NON-NLS-1$
                    .trim();
                content = preferences.getString("jetbrains.teamcity.vcs.generic.fetchcontent").trim(); //$NON-NLS-1$
                debug.log(Debug.DEBUG_PLATFORM,
                    String.format("Used Workspace settings for command generation for %s", project)); //$NON-NLS-1$
            }
        } catch (final CoreException e) {
            // A failure reading project properties is only logged; construction goes on with
            // whatever templates were assigned.
            debug.log(Debug.DEBUG_PLATFORM, e);
        }
        myNewCommand = new GenericCommandRead(newCommand);
        myModifiedCommand = new GenericCommandRead(modifiedCommand);
        myDeletedCommand = new GenericCommandRead(deletedCommand);
        myConflictCommand = new GenericCommandRead(conflictCommand);
        // The template is copied to an effectively final local so the anonymous class can capture
        // it.
        final String addCommandTemplate = addCommand;
        myAddCommand = new IVCSCommand() {

            public Collection<String> execute(final String root, final CommandLineArguments args) throws ETeamException {
                final File rootFile = new File(root);
                String addCommand = ""; //$NON-NLS-1$
                try {
                    // The list file must exist before the command starts, because the substituted
                    // command line refers to it by name.
                    myListFile = prepareListFile(addCommandTemplate, args, rootFile);
                    addCommand = prepare(addCommandTemplate, args);
                    // With a list file the arguments travel inside the file, so none are appended;
                    // otherwise every argument is passed on the command line after the template.
                    if (myListFile != null) {
                        NativeCommandExecutor.execute(addCommand, rootFile, new String[0]);
                    } else {
                        NativeCommandExecutor.execute(addCommand, rootFile, args.toArray(new String[args.size()]));
                    }
                    return Collections.emptyList();
                } catch (final Exception e) {
                    // Every failure is wrapped with the already-substituted command text, for
                    // example "\"svn add\": message"; that text is still empty if substitution
                    // itself failed.
                    throw new ETeamException(MessageFormat.format("\"{0}\": {1}", addCommand, e.getMessage()), e); //$NON-NLS-1$
                } finally {
                    // Deletes the list file whether the command succeeded or failed; a null file
                    // (no {file_list} token) is skipped.
                    cleanup(myListFile);
                }
            }
        };
        final String commitCommandTemplate = commitCommand;
        myCommitCommand = new IVCSCommand() {

            public Collection<String> execute(final String root, final CommandLineArguments args) throws ETeamException {
                final File rootFile = new File(root);
                String commitCommand = ""; //$NON-NLS-1$
                try {
                    // Same flow as the add command: write the list file if the template asks for
                    // it, substitute the tokens, then run in the root.
                    myListFile = prepareListFile(commitCommandTemplate, args, rootFile);
                    commitCommand = prepare(commitCommandTemplate, args);
                    if (myListFile != null) {
                        NativeCommandExecutor.execute(commitCommand, rootFile, new String[0]);
                    } else {
                        NativeCommandExecutor.execute(commitCommand, rootFile, args.toArray(new String[args.size()]));
                    }
                    return Collections.emptyList();
                } catch (final Exception e) {
                    throw new ETeamException(MessageFormat.format("\"{0}\": {1}", commitCommand, e.getMessage()), e); //$NON-NLS-1$
                } finally {
                    cleanup(myListFile);
                }
            }
        };
        final String contentCommand = content;
        myGetContentCommand = new IVCSCommand() {

            public Collection<String> execute(final String root, final CommandLineArguments paths) throws ETeamException {
                final File rootFile = new File(root);
                try {
                    // Only the first path is used; an empty argument collection makes next()
                    // throw, which the catch below wraps as an ETeamException.
                    final String out = NativeCommandExecutor.execute(contentCommand, rootFile,
                        new String[] { paths.iterator().next() });
                    // The whole output is returned as one element, not split into lines.
                    return Collections.singletonList(out);
                } catch (final Exception e) {
                    throw new ETeamException(MessageFormat.format("\"{0}\": {1}", contentCommand, e.getMessage()), e); //$NON-NLS-1$
                }
            }
        };
    }

    /**
     * Deletes the list file if one was created; a null file means the template had no {file_list}
     * token.
     */
    private void cleanup(final File listFile) {
        if (listFile != null) {
            FileUtil.delete(listFile);
        }
    }

    /**
     * Returns null when the template lacks {file_list}; otherwise writes each argument on its own
     * line, ending with "\n", into commit.lst in the root and returns that file.
     */
    private File prepareListFile(final String commandTemplate, final CommandLineArguments args, final File rootFile)
        throws IOException {
        if (commandTemplate.contains(COMMIT_LIST_TOKEN)) {
            final File listFile = new File(rootFile, COMMIT_LIST_FILE);
            // createNewFile leaves an existing commit.lst in place, and the writeFile call below
            // then replaces its content.
            listFile.createNewFile();
            final StringBuilder fileContent = new StringBuilder();
            for (final String arg : args) {
                fileContent.append(arg).append("\n"); //$NON-NLS-1$
            }
            FileUtil.writeFile(listFile, fileContent.toString());
            return listFile;
        }
        return null;
    }

    @NotNull
    protected static String prepare(@NotNull final String template, @NotNull final CommandLineArguments args) {
        // The comment is inserted wrapped in double quotes; the quotes in the pattern are plain
        // text to MessageFormat.
        String afterCommitReplacement = template.replace(COMMIT_MESSAGE_TOKEN, MessageFormat.format(
            "\"{0}\"", args.getComment())); //$NON-NLS-1$
        afterCommitReplacement = afterCommitReplacement.replace(COMMIT_LIST_TOKEN, COMMIT_LIST_FILE);
        return afterCommitReplacement;
    }

    /**
     * Every getter returns the single instance built in the constructor, so templates changed
     * later take effect only in a new factory.
     */
    @NotNull
    public IVCSCommand getConflictCommand() {
        return myConflictCommand;
    }

    @NotNull
    public IVCSCommand getDeletedCommand() {
        return myDeletedCommand;
    }

    @NotNull
    public IVCSCommand getModifiedCommand() {
        return myModifiedCommand;
    }

    @NotNull
    public IVCSCommand getNewCommand() {
        return myNewCommand;
    }

    @NotNull
    public IVCSCommand getContentCommand() {
        return myGetContentCommand;
    }

    @NotNull
    public IVCSCommand getAddCommand() {
        return myAddCommand;
    }

    @NotNull
    public IVCSCommand getCommitCommand() {
        return myCommitCommand;
    }

    /**
     * Runs a fixed command with no arguments and turns each output line into a path under the
     * root.
     */
    public static class GenericCommandRead implements IVCSCommand {

        private final String myCommand;

        /**
         Create a collector that runs the given command in the root directory and
         returns each line of its output as an absolute path.

         @param command the command to be executed on the client
         */
        public GenericCommandRead(final String command) {
            super();
            myCommand = command;
        }

        public Collection<String> execute(final String root, final CommandLineArguments paths) throws ETeamException {
            final File rootFile = new File(root);
            try {
                // The paths argument is ignored; the command's output alone decides the result.
                final String out = NativeCommandExecutor.execute(myCommand, rootFile, new String[0]);
                // No output gives an empty collection rather than an error.
                if (out == null) {
                    return Collections.emptyList();
                }
                // Both CR and LF count as separators, so "a\r\nb" splits into "a", "", "b";
                // trailing empty elements are dropped by split.
                return Util.makeAbsolute(rootFile, out.split("[\n\r]")); //$NON-NLS-1$
            } catch (final Exception e) {
                // Failures are reported with the raw template as the command text.
                throw new ETeamException(MessageFormat.format("\"{0}\": {1}", myCommand, e.getMessage()), e); //$NON-NLS-1$
            }
        }
    }
}
