package com.al.obdroad.command;

import com.al.obdroad.model.CommandDetails;

import java.util.ArrayList;

/**
 * command runner class
 */

public class CommandRunner {

    /**
     * method to run single command and wait for response
     * @param cmd
     * @return
     */

    public String runCommand(ObdCommand cmd) {

        // Any exception gives null, so callers must check for it.
        String res = null;
        try {
            res = runAndWait(cmd);
        } catch (Exception e){

        }
        return res;
    }

    /**
     * Run all commands
     * @param commands Device commands
     * @return         Device response in array list format
     */

    public  ArrayList<CommandDetails> runAll(ArrayList<ObdCommand> commands){

        ArrayList<CommandDetails> cmdDetailsAll = null;
        try {

            // Created before the loop, so a failure partway returns the results gathered so far,
            // not null.
            cmdDetailsAll = new ArrayList<>();

            for (int i =0; i<commands.size(); i++)  {
                ObdCommand obCommand = commands.get(i);
                // Commands run one at a time, in list order, each waiting for the previous one to
                // finish.
                String res = runAndWait(obCommand);
                CommandDetails details = new CommandDetails(obCommand.getCommand(), obCommand.getDescription(),
                        obCommand.unit,"");
                details.setResult(res);
                cmdDetailsAll.add(details);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return cmdDetailsAll;
    }

    /**
     * Method  to run devices command and wait its response
     * @param obCommand   Device command
     * @return            Device response in string form
     * @throws InterruptedException
     */

    public String runAndWait(ObdCommand obCommand) throws InterruptedException {
        // Each command is a Thread, so it can be started only once; running it again needs a new
        // instance.
        obCommand.start();
        do
        {
            // Waits in 300 ms steps with no overall limit, so a device that never sends '>' blocks
            // this call.
            obCommand.join(300);
        }
        while(obCommand.isAlive());
        // Read only after the thread has ended, so the response buffer is no longer being written.
        String res = obCommand.readResponse();
        System.out.println(obCommand.getCommand() + " \t : " + res);
        return res;
    }
}
